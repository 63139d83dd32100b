/*
 * Shows the onboarding web view and chooses what it displays. onCreate picks one of four paths: a
 * login with stored credentials, a loading page, the onboarding URL, or the failure page. The
 * choice depends on network state, the device activation limit flag and device registration.
 * onStart subscribes to the web view's page-started, page-finished and URL-override streams and
 * registers with the presenter. Overridden URLs go to the presenter, which answers through
 * onPresenterEvent. The subscriptions sit in mStartStopDisposables and the presenter registration
 * ends in onStop. Loading the loading page first leads into the real onboarding URL once it
 * finishes.
 */
package com.lanvino.voip.ui.login.onboarding

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.databinding.OnboardingWebViewScreenBinding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class OnboardingWebViewScreen : AbstractScreen<
        OnboardingWebViewPresenter,
        OnboardingWebViewScreenBinding
        >() {

    // Dialog id shared by showDialog in onPresenterEvent and the match in createDialog.
    private val LOGIN_ERROR_DIALOG = 1
    private val LOGIN_ERROR_DIALOG_MESSAGE_KEY = "error_message"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val needRegisterDeviceId = presenter.isFeatureDeviceRegistration()

        // Saved state only needs to contain the key for this to be true, whatever its value.
        // Otherwise the value comes from the launch intent. When the intent has extras, getBoolean
        // gives false for a missing key, so the final false branch runs only when there are no
        // extras.
        val isDeviceActivationLimit: Boolean = if (savedInstanceState?.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT) == true) {
            true
        } else if (activity.intent?.extras?.getBoolean(OnboardingModule.DEVICE_ACTIVATION_LIMIT) != null) {
            activity.intent?.extras?.getBoolean(OnboardingModule.DEVICE_ACTIVATION_LIMIT)!!
        } else {
            false
        }

        // Stored-credential login is tried only with network and no device registration feature.
        // When attemptToLogIn returns true, onCreate returns without loading any page.
        if (presenter.checkNetworkAvailable() && !needRegisterDeviceId && presenter.attemptToLogIn()) {
            Log.d("onCreate- we have already stored username/password, trigger provisioning login")
            return
        } else if (!isDeviceActivationLimit && presenter.checkNetworkAvailable()
        ) {
            // With branding files, loadingPage is shown first, and the page-finished handler then
            // loads urlToLoad.
            if (presenter.isBrandingFilesExist()) {
                reloadWebView(presenter.loadingPage)
            } else if (presenter.waitingIDForOnboarding()) {
                // While waiting for a device id, only a toast is shown and no page is loaded.
                toastShort(R.string.tRegisterDeviceIdMessage)
            } else {
                reloadWebView(presenter.urlToLoad)
            }
        } else {
            // Reached when the activation limit flag is set or there is no network.
            Log.d("onCreate- have device activation limit or dont have networking")
            binding.onboardingWebViewScreenWebView.loadUrl(
                presenter.failedPage
            )
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Paired with presenter.unsubscribe in onStop.
        presenter.subscribe(this)

        // The progress bar appears only when online, so offline loads of failedPage show no
        // spinner.
        binding.onboardingWebViewScreenWebView.getLoadPageStartedObservable().subscribeBy(
            onError = { Log.e("onStart loadPageStartedObservable- " + it) },
            onNext = {
                if (presenter.checkNetworkAvailable()) {
                    binding.onboardingWebViewScreenProgressBar.visibility = View.VISIBLE
                }
            }
        ).addTo(mStartStopDisposables)

        // Every finished page hides the progress bar. Only a page whose URL string equals
        // loadingPage starts the real load.
        binding.onboardingWebViewScreenWebView.getLoadPageFinishedObservable().subscribeBy(
            onError = { Log.e("onStart loadPageFinishedObservable- " + it) },
            onNext = {
                //Started = loading.html, reload after done loading loading.html
                if (it == presenter.loadingPage) {
                    reloadWebView(presenter.urlToLoad)
                }
                binding.onboardingWebViewScreenProgressBar.visibility = View.GONE
            }
        ).addTo(mStartStopDisposables)

        binding.onboardingWebViewScreenWebView.getOverrideUrlObservable().subscribeBy(
            onError = { Log.e("onStart overrideUrlObservable= " + it) },
            onNext = {
                Log.i("onStart overrideUrlObservable- url= $it")
                if (!presenter.checkNetworkAvailable()) {
                    // Offline, every intercepted URL is replaced by failedPage and never reaches
                    // the presenter.
                    binding.onboardingWebViewScreenWebView.loadUrl(
                        presenter.failedPage
                    )
                    binding.onboardingWebViewScreenProgressBar.visibility = View.GONE
                    return@subscribeBy
                }
                presenter.handleOnboardingUrl(it)
            }
        ).addTo(mStartStopDisposables)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)

        presenter.unsubscribe(this)
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)

        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of other types are ignored.
        if (event.type is OnboardingWebViewPresenter.Events) {
            when (event.type as OnboardingWebViewPresenter.Events) {
                OnboardingWebViewPresenter.Events.LOGIN_ERROR -> {
                    // The web view is reset to urlToLoad before the dialog appears. The message
                    // travels in a Bundle so createDialog can rebuild the dialog from it.
                    val msg = event.data as String?
                    reloadWebView(presenter.urlToLoad)
                    val data = Bundle(1)
                    data.putString(LOGIN_ERROR_DIALOG_MESSAGE_KEY, msg)
                    showDialog(LOGIN_ERROR_DIALOG, data)
                }
                OnboardingWebViewPresenter.Events.NETWORK_DISCONNECTED -> {
                    binding.onboardingWebViewScreenProgressBar.visibility = View.GONE
                    toastShort(R.string.tNoDataNetworkAvailable)
                    binding.onboardingWebViewScreenWebView.loadUrl(presenter.failedPage)
                }
                OnboardingWebViewPresenter.Events.RELOAD_WEBVIEW -> {
                    // Until device registration completes, reload requests go to
                    // handleRegisterDeviceId and the event's URL is dropped.
                    if (presenter.isFeatureDeviceRegistration() && !presenter.isCompleteRegisterDeviceID) {
                        presenter.handleRegisterDeviceId()
                        return
                    }
                    val url: String? = event.getData() as String?
                    if (TextUtils.isEmpty(url)) {
                        reloadWebView(presenter.urlToLoad)
                    } else {
                        reloadWebView(url!!)
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog {
        return when (id) {
            LOGIN_ERROR_DIALOG -> {
                // A null bundle gives a null message, and a missing key gives an empty one.
                val msg = data?.getString(LOGIN_ERROR_DIALOG_MESSAGE_KEY, "")
                // Not cancelable, so only the OK button closes it.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.tErrorTitle)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(
                        getString(R.string.tOk)
                    ) { dialog, _ -> dialog.dismiss() }
                    .create()
            }
            else -> {
                super.createDialog(id, data)
            }
        }
    }

    fun reloadWebView(url: String) {
        // History and cache are cleared on each load, so back navigation and cached content from
        // earlier pages do not carry into the new one.
        binding.onboardingWebViewScreenWebView.clearHistory()
        binding.onboardingWebViewScreenWebView.clearCache(true)
        binding.onboardingWebViewScreenWebView.loadUrl(url)
        Log.i("reloadWebView- url= $url")
    }

    override fun onNewConfig(extras: Bundle?) {
        super.onNewConfig(extras)
        // A new config carrying the activation limit key switches to failedPage whatever its
        // value, as onCreate does.
        if (extras != null && extras.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT)) {
            binding.onboardingWebViewScreenWebView.loadUrl(
                presenter.failedPage
            )
        }
    }

    override fun inflateLayoutAndGetBinding(layoutInflater: LayoutInflater): OnboardingWebViewScreenBinding {
        return OnboardingWebViewScreenBinding.inflate(layoutInflater)
    }

    override fun getPresenterClass(): Class<OnboardingWebViewPresenter> {
        return OnboardingWebViewPresenter::class.java
    }

    override fun getTitle(): String {
        // The screen has an empty title.
        return ""
    }
}
