/*
 * Backs the onboarding web view. It supplies the bundled loading and failed pages and the
 * onboarding URL from settings, and passes links and device registration on to the onboarding
 * module. While subscribed it observes that module and the network state. Module callbacks become
 * LOGIN_ERROR or RELOAD_WEBVIEW, and a loss of network becomes NETWORK_DISCONNECTED.
 * attemptToLogIn starts a provisioning login from stored credentials.
 */
package com.lanvino.voip.ui.login.onboarding

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The onboarding web pages: the page at the onboarding URL in settings, and the links it hands to the onboarding module. */
class OnboardingWebViewPresenter : AbstractKotlinPresenter(), OnboardingModule.IObserver {
    /**
     * LOGIN_ERROR carries the message, RELOAD_WEBVIEW a URL or no data, and NETWORK_DISCONNECTED
     * nothing.
     */
    enum class Events : IPresenterEventTypeEnum { LOGIN_ERROR, NETWORK_DISCONNECTED, RELOAD_WEBVIEW }

    private val settings get() = BriaGraph.settings
    private val onboarding get() = BriaGraph.onboardingModule
    /**
     * Set in onSubscribe and disposed in onUnsubscribe.
     */
    private var networkDisposable: Disposable? = null

    /**
     * Pages packaged in the app's assets under onboarding/, so they load without a network.
     */
    val loadingPage = "file:///android_asset/onboarding/loading.html"
    val failedPage = "file:///android_asset/onboarding/failed.html"
    /**
     * An empty string when no onboarding URL is set.
     */
    val urlToLoad: String get() = settings.getStr(ESetting.OnboardingUrl) ?: ""
    val isCompleteRegisterDeviceID get() = onboarding.isRegisterDeviceComplete

    fun isFeatureDeviceRegistration() = settings.getBool(ESetting.FeatureDeviceRegistration)

    fun checkNetworkAvailable() = BriaGraph.networkStateReceiver.activeNetworkEvent.hasNetwork

    /**
     * True only when the onboarding assets folder lists loading.html; a missing folder gives null
     * and so false.
     */
    fun isBrandingFilesExist() = context.assets.list("onboarding")?.contains("loading.html") == true

    fun waitingIDForOnboarding() = onboarding.waitingIdForOnboarding()

    fun handleOnboardingUrl(url: String) = onboarding.handleOnboardingUri(url)

    fun handleRegisterDeviceId() = onboarding.registerDevice()

    /** Logs in with the provisioning credentials already stored; false when there are none. */
    fun attemptToLogIn(): Boolean {
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        // Both values must be non-empty, otherwise no login starts.
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return false
        // The login is only started here; true does not mean it succeeded.
        BriaGraph.provisioning.logIn(username, password, settings.getStr(ESetting.ProvisioningServerUrl), true)
        return true
    }

    override fun onSubscribe() {
        onboarding.getObservable().attachObserver(this)
        // Delivered on the main thread. Only events without a network fire; regaining the network
        // fires nothing.
        networkDisposable = BriaGraph.networkStateReceiver.networkEventFlowable.observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (!it.hasNetwork) firePresenterEvent(Events.NETWORK_DISCONNECTED) }
    }

    override fun onUnsubscribe() {
        onboarding.getObservable().detachObserver(this)
        networkDisposable?.dispose()
    }

    /**
     * The result is ignored: success and failure both reload, with no URL.
     */
    override fun onRegisterDeviceResult(result: Boolean) = firePresenterEvent(Events.RELOAD_WEBVIEW)

    override fun onLoginError(errorMessage: String) = firePresenterEvent(Events.LOGIN_ERROR, errorMessage)

    override fun onReloadWebView(url: String) = firePresenterEvent(Events.RELOAD_WEBVIEW, url)
}
