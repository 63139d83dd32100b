/*
 * Registers the device with an onboarding server and keeps the provisioning credentials in
 * Settings up to date. The flow follows the DeviceRegNeedsActivationCode setting. When it is on,
 * an activation-code request runs. When it is off, a push token is fetched first. Both flows POST
 * an XML body through triggerRequest, then read the body from the shared urlConnection field,
 * parse it into OnboardingData and store the result in settings before telling IObserver
 * listeners. Push messages and onboarding URIs are the other entry points: a push can lead to a
 * refresh request and a data wipe, and a URI can store credentials, start registration, log in
 * through Provisioning or ask the web view to reload.
 */
package com.lanvino.common.controller.onboarding

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.push.PushMessageHelper
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.lanvino.common.util.http.v2.CpcHttpConnection
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.SAXException
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler

/**
 * Implements IProvisioningObserver only so that errors from the login started in
 * handleOnboardingUri can be turned into user-facing messages. The push Bundle stream is
 * subscribed to as soon as the object is built.
 */
class OnboardingModule(
    private val mContext: Context,
    private val settings: Settings,
    private val provisioning: Provisioning,
    private val pushMessageDispatcherObservable: Observable<Bundle>
) : IProvisioningObserver {
    /**
     * Set in startInit, which init calls, so it is always assigned before destroy disposes it.
     */
    private lateinit var disposablePushMessageContent: Disposable
    /**
     * Each register or wipe call replaces its disposable without disposing the earlier one;
     * destroy only reaches the latest.
     */
    private var disposableRegisterAiratelDevice: Disposable? = null
    private var disposableRegisterOnboardingDevice: Disposable? = null
    private var disposableWipe: Disposable? = null
    /**
     * Replaced by every triggerRequest call. The chains read its inputStream right after that
     * call, so the request must come before the read.
     */
    private lateinit var urlConnection: CpcHttpConnection
    private val mObservers = SyncObservableDelegate<IObserver>()
    /**
     * Stays -1 until logIn returns an id; onProvisioningError reports only errors whose requestId
     * matches it.
     */
    private var provisioningLoginRequestId = -1

    /**
     * Callbacks run on whatever thread fires them, which for the register and wipe chains is an io
     * scheduler thread.
     */
    interface IObserver {
        fun onRegisterDeviceResult(result: Boolean)
        fun onLoginError(errorMessage: String)
        fun onReloadWebView(url: String)
    }

    init {
        startInit()
    }

    /**
     * Becomes true only through a successful fireRegisterDeviceResult; nothing in this class sets
     * it back to false.
     */
    val isRegisterDeviceComplete: Boolean
        get() = settings.getBool(ESetting.RegisterOnboardingComplete)

    fun getObservable(): IObservable<IObserver> = mObservers

    /**
     * Subscribes to pushes before the early return, so push handling works in both flows; only the
     * refresh trigger depends on the flow.
     */
    fun startInit() {

        // Moving to the io scheduler lets handlePushMessage start the wipe chain without blocking
        // the dispatcher's thread.
        disposablePushMessageContent = pushMessageDispatcherObservable
            .observeOn(Schedulers.io())
            .subscribe { bundle ->
                val cpcString = bundle.getString("cpc")
                // Bundles without a non-empty "cpc" string are ignored.
                if (!TextUtils.isEmpty(cpcString)) {
                    handlePushMessage(cpcString!!)
                }
            }

        // The activation-code flow never triggers a provisioning refresh at start-up.
        if (waitForActivationCode()) {
            return
        }

        if (settings.getBool(ESetting.FeatureWarningDialogAndWipeOnLogout)) {
            provisioning.triggerRefresh()
        }
    }

    private fun handlePushMessage(cpcString: String) {
        // The whole payload must equal this JSON ignoring case only; the same event with extra
        // whitespace or fields does not start a wipe.
        if (cpcString.equals("{\"event\":\"contentsAvailable\"}", true)) {
            wipe()
        }
    }

    /**
     * Observers hear the result before the in-progress flag is cleared. The flag is cleared on
     * failure too, while the completion flag is only ever set.
     */
    private fun fireRegisterDeviceResult(result: Boolean) {
        Log.d("fireRegisterDeviceResult- finished register devices")
        notifyObserver { observer: IObserver -> observer.onRegisterDeviceResult(result) }

        settings.set(ESetting.OnboardingInProgress, false)

        if (result) {
            settings.set(ESetting.RegisterOnboardingComplete, true)
        }
    }

    private fun fireToReloadWebView() {
        fireToReloadWebView("")
    }

    /**
     * Passes the URL through unchanged; the no-argument form sends an empty string.
     */
    private fun fireToReloadWebView(url: String) {
        notifyObserver { observer: IObserver -> observer.onReloadWebView(url) }
    }

    private fun fireLoginError(errorMessage: String) {
        notifyObserver { observer: IObserver -> observer.onLoginError(errorMessage) }
    }

    /**
     * Picks the flow from the current setting on each call, so a URI that arrives with an
     * activation code always takes the onboarding path.
     */
    fun registerDevice() {
        if (waitForActivationCode()) {
            registerOnboardingDevice()
        } else {
            registerAiratelDevice()
        }
    }

    /**
     * Stores the hashed device id as the username before the request so that triggerRequest puts
     * it in the XML body. The chain then goes HTTP status, stream, text, OnboardingData, settings
     * and observers, with every step on io threads.
     */
    private fun registerOnboardingDevice() {
        Log.d("registerOnboardingDevice- start register device: ")
        updateUserNameSetting()

        disposableRegisterOnboardingDevice = Observable.fromCallable {
            // Any status other than 200, including redirects, reports failure at once.
            val responseStatus: Int = triggerRequest(RegisterType.REGISTER)
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                fireRegisterDeviceResult(false)
                Log.e("registerOnboardingDevice- Error performing HTTP post request for register devices" + responseStatus + " ")
                return@fromCallable null
            }
            // The stream comes from the connection that triggerRequest just opened.
            urlConnection.inputStream
        }
            .subscribeOn(Schedulers.io())
            .flatMap { inputStream ->
                Observable.fromCallable { parsedInputStreamRequest(inputStream!!) }
            }
            .subscribeOn(Schedulers.io())
            .flatMap { parsedString ->
                Observable.fromCallable {
                    Log.d("registerOnboardingDevice- server response result= $parsedString")
                    parseResultToOnboardingData(parsedString)
                }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ onboardingData ->
                Log.d("registerOnboardingDevice- result from request register devices is successful")

                // The boolean from storing the parsed data becomes the registration result.
                val registerResult = updateDataSettingsFromResponse(onboardingData!!)
                fireRegisterDeviceResult(registerResult)

            }, { throwable ->
                fireRegisterDeviceResult(false)
                Log.e("registerOnboardingDevice- $throwable")
            })
    }

    private fun registerAiratelDevice() {
        // Unless both push and device registration features are on, this returns without touching
        // the in-progress flag or notifying anyone.
        if (!settings.getBool(ESetting.FeaturePush) || !settings.getBool(ESetting.FeatureDeviceRegistration)) {
            return
        }

        // Marked in progress before the credential check; the early success path below clears it
        // again through fireRegisterDeviceResult.
        settings.set(ESetting.OnboardingInProgress, true)

        if (!TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningUsername)) &&
            !TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningPassword))) {

            // if credentials exist, then we formally recognise device as onboarded
            fireRegisterDeviceResult(true)
            return
        }

        Log.d("registerAiratelDevice- start register device")
        // Only reached when credentials are missing; the username is overwritten with the hashed
        // device id.
        updateUserNameSetting()

        // The token is fetched and saved before the request. triggerRequest reads the push token
        // from the GcmRegistrationId setting and the credentials from settings.
        disposableRegisterAiratelDevice = PushMessageHelper.fetchPushToken(mContext).toObservable()
            .subscribeOn(Schedulers.io())
            .map { token ->
                Log.d("registerAiratelDevice- token from register devices is=  $token")

                PushMessageHelper.savePushToken(mContext, token)

                // The blocking POST runs inside map on the io thread chosen by subscribeOn.
                val responseStatus: Int = triggerRequest(RegisterType.REGISTER)
                if (responseStatus != HttpURLConnection.HTTP_OK) {
                    fireRegisterDeviceResult(false)
                    Log.e("registerOnboardingDevice- Error performing HTTP post request for register devices$responseStatus ")
                    return@map null
                }
                urlConnection.inputStream
            }
            .map { inputStream ->
                Log.d("registerAiratelDevice- found input stream= $inputStream")
                // The later map steps run on the same io thread, one after another.
                parsedInputStreamRequest(inputStream!!)
            }
            .map { parsedString ->
                Log.d("registerAiratelDevice- server response result= $parsedString")
                parseResultToOnboardingData(parsedString)
            }
            .subscribe({ onboardingData ->
                Log.d("registerAiratelDevice- result from request register devices is successful")

                val registerResult = updateDataSettingsFromResponse(onboardingData!!)
                fireRegisterDeviceResult(registerResult)

            }, { throwable ->
                fireRegisterDeviceResult(false)
                Log.e("registerAiratelDevice- $throwable")
            })
    }

    /**
     * Sends a REFRESH request and wipes app data only when the parsed reply sets isWipe. A non-200
     * status reports a failed registration to observers, and the thrown exception then reaches the
     * error handler, which only logs it.
     */
    private fun wipe() {
        disposableWipe = Observable.fromCallable {
            val responseStatus: Int = triggerRequest(RegisterType.REFRESH)
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                fireRegisterDeviceResult(false)
                throw Exception("Error performing HTTP post request for register devices$responseStatus")
            }
            urlConnection.inputStream
        }
            .subscribeOn(Schedulers.io())
            .flatMap { inputStream -> Observable.fromCallable { parsedInputStreamRequest(inputStream) } }
            .subscribeOn(Schedulers.io())
            .flatMap { parsedString -> Observable.fromCallable { parseResultToOnboardingData(parsedString) } }
            .subscribe({ result ->
                if (result!!.isWipe) {
                    handleWipeData()
                }
            }) { throwable -> Log.e("registerAiratelDevice- $throwable") }
    }

    @Throws(IOException::class)
    private fun parsedInputStreamRequest(result: InputStream): String {
        // Reads the whole body as UTF-8 text; use closes the reader and the stream even when
        // reading fails.
        return result.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    @Throws(IOException::class)
    private fun triggerRequest(type: RegisterType): Int {
        val username: String = settings.getStr(ESetting.ProvisioningUsername)!!
        val password: String = settings.getStr(ESetting.ProvisioningPassword)!!
        val pushToken: String = settings.getStr(ESetting.GcmRegistrationId)!!
        val urlString =
            if (type == RegisterType.REGISTER) settings.getStr(ESetting.DeviceRegistrationUrl) else settings.getStr(
                ESetting.ProvisioningRefreshUrl
            )
        val postData = OnboardingHelper.generateXmlForRequest(mContext, settings, username, pushToken, password, type)
        val url: URL = URL(urlString)
        urlConnection = Factories.getHttpClientFactory().newHttpConnection(url)
        // Certificate checks are relaxed if either the setting or the client config asks for it.
        val ignoreCertVerify =
                  settings.getBool(ESetting.ProvisioningIgnoreTlsCertVerify) || BriaGraph.clientConfig
            .shouldForceSslIgnore()
        urlConnection.setCustomCpcCertValidation(ignoreCertVerify)
        // Redirects are not followed, so a 3xx code is returned, and callers treat it as failure
        // because they accept only 200.
        urlConnection.setInstanceFollowRedirects(false)
        val userAgentSetting: String = settings.getStr(ESetting.HttpUserAgent)!!
        val userAgent: String = LocalString.getBrandedString(mContext, userAgentSetting)
        urlConnection.setRequestProperty("User-Agent", userAgent)
        urlConnection.setRequestMethod("POST")
        // 60000 ms gives 60 seconds each for connecting and for reading.
        urlConnection.setConnectTimeout(ONBOARDING_REQUEST_TIME_OUT)
        urlConnection.setReadTimeout(ONBOARDING_REQUEST_TIME_OUT)
        urlConnection.setDoOutput(true)
        urlConnection.setRequestProperty("Content-Type", "text/xml")
        // The declared length and the written bytes both come from toByteArray(), which is UTF-8
        // in Kotlin, so they match. For example "é" counts as 2 bytes, not 1.
        urlConnection.setFixedLengthStreamingMode(postData.toByteArray().size)
        val outputStream = BufferedOutputStream(urlConnection.getOutputStream())
        outputStream.write(postData.toByteArray())
        outputStream.flush()
        // The body must be fully written and closed before getResponseCode sends the request and
        // waits for the reply.
        outputStream.close()
        return urlConnection.getResponseCode()
    }

    /**
     * Returns the filled OnboardingData, or null after logging when creating the parser or parsing
     * throws.
     */
    private fun parseResultToOnboardingData(xmlString: String): OnboardingData? {
        return try {
            val onboardingData = OnboardingData()
            val factory = SAXParserFactory.newInstance()
            val saxParser: SAXParser = factory.newSAXParser()
            val xmlReader: XMLReader = saxParser.xmlReader
            try {
                // Turns off external general and parameter entity resolution. A parser that
                // rejects these features still parses with its defaults.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: SAXException) {
                // the parser does not support switching these features
            }
            // The handler is chosen from the setting at parse time, which matches the request flow
            // only if the setting has not changed in between.
            val handler: DefaultHandler = if (waitForActivationCode()) {
                IpcoOnboardingHandler(onboardingData)
            } else {
                AiratelOnboardingHandler(onboardingData)
            }
            xmlReader.setContentHandler(handler)
            val resultXML = xmlString.toByteArray(Charset.forName("UTF-8"))
            // The handler set on xmlReader is passed to parse again, and parse is what drives the
            // callbacks into onboardingData.
            saxParser.parse(ByteArrayInputStream(resultXML), handler)
            onboardingData
        } catch (e: Exception) {
            Log.e("parseResultToOnboardingData- data is null ")
            null
        }
    }

    /**
     * In the activation-code flow, both the username and the password must be non-empty, and they
     * are stored together. Otherwise phoneId is stored as the password, next to the hashed-id
     * username set before the request. The return value is the registration result.
     */
    private fun updateDataSettingsFromResponse(onboardingData: OnboardingData): Boolean {
        if (waitForActivationCode()) {
            val username = onboardingData.provisioningUserName
            val password = onboardingData.provisioningPassword
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // One transaction commits both credentials together, so observers of settings do
                // not see only one changed.
                val transaction = settings.startTransaction()
                transaction.set(ESetting.ProvisioningUsername, username)
                transaction.set(ESetting.ProvisioningPassword, password)
                transaction.commitUpdates()
                return true
            } else {
                return false
            }
        } else {
            // The device id from the response is stored as the provisioning password.
            val deviceId: String? = onboardingData.phoneId

            if (TextUtils.isEmpty(deviceId)) {
                return false
            } else {
                val transaction = settings.startTransaction()
                transaction.set(ESetting.ProvisioningPassword, deviceId)
                transaction.commitUpdates()
                return true
            }
        }
    }

    private fun handleWipeData() {
        Log.d("handleWipeData- clear all data from the app")
        MdmUtils.wipeAllDataWithPackageManager(mContext)
    }

    //Added Hashed DeviceID as Username
    private fun updateUserNameSetting() {
        // The hashed id is stored as it is, even when it is null.
        val deviceID: String? = Utils.System.getHashedDeviceId(mContext)
        val transaction = settings.startTransaction()
        transaction.set(ESetting.ProvisioningUsername, deviceID)
        transaction.commitUpdates()
    }

    /**
     * Does nothing unless FeatureOnboarding is on; empty strings make later credential checks
     * treat the values as missing.
     */
    fun handleClearUsernameAndPassword() {
        if (settings.getBool(ESetting.FeatureOnboarding)) {
            Log.d("handleClearUsernameAndPassword- reset provisioninig username and password")
            val transaction = settings.startTransaction()
            transaction.set(ESetting.ProvisioningUsername, "")
            transaction.set(ESetting.ProvisioningPassword, "")
            transaction.commitUpdates()
        }
    }

    /**
     * Read fresh on every call, so registerDevice, parsing and storing each follow the current
     * value.
     */
    private fun waitForActivationCode(): Boolean {
        return settings.getBool(ESetting.DeviceRegNeedsActivationCode)
    }

    /**
     * True between registerAiratelDevice setting OnboardingInProgress and fireRegisterDeviceResult
     * clearing it, while the registration feature is on.
     */
    fun waitingIdForOnboarding(): Boolean {
        return settings.getBool(ESetting.FeatureDeviceRegistration) && settings.getBool(ESetting.OnboardingInProgress)
    }

    /**
     * Non-empty username, password and url query values are stored first. The method then takes
     * the first matching branch: activation code, "id=undefined", LUCKY_MOBILE_SCHEME, login host,
     * or a plain URL. For example, a URI with host "login" carrying username a and password b
     * stores both and then logs in.
     */
    fun handleOnboardingUri(url: String) {

        val uri = Uri.parse(url)
        val scheme: String? = uri.scheme

        val mobileUserName = uri.getQueryParameter(USERNAME_QUERY_KEY)
        val mobilePassword = uri.getQueryParameter(PASSWORD_QUERY_KEY)
        val locationUrl = uri.getQueryParameter(PROV_SERVER_URL)
        // A missing host becomes "", so the login branch cannot match.
        val uriAuthority = if (uri.host != null) uri.host!! else ""

        if (!TextUtils.isEmpty(mobileUserName)) {
            settings.set(ESetting.ProvisioningUsername, mobileUserName)
        }

        if (!TextUtils.isEmpty(mobilePassword)) {
            settings.set(ESetting.ProvisioningPassword, mobilePassword)
        }

        if (!TextUtils.isEmpty(locationUrl)) {
            settings.set(ESetting.ProvisioningServerUrl, locationUrl)
        }

        // An activation code starts registration and ends handling; the other branches are
        // skipped.
        if (settings.getBool(ESetting.DeviceRegNeedsActivationCode)) {
            if (!TextUtils.isEmpty(uri.getQueryParameter(ACTIVATION_CODE_QUERY_KEY))) {
                Log.d("handleOnboardingUri- activation code present. Sending registration request.")
                settings.set(ESetting.ActivationCode, uri.getQueryParameter(ACTIVATION_CODE_QUERY_KEY))
                registerDevice()
                return
            }
        }

        // This is a substring check on the whole URL, so it wins over the scheme and host checks.
        if (url.contains("id=undefined")) {
            fireToReloadWebView()
        } else if (scheme.equals(LUCKY_MOBILE_SCHEME)) {
            val redirectUrl = uri.getQueryParameter(LUCKY_REDIRECT)
            val openUrl = uri.getQueryParameter(LUCKY_OPEN_URL)
            if (!TextUtils.isEmpty(redirectUrl)) {
                // A redirect value R becomes R/?id=H, where H is the hashed device id. redirect is
                // checked before open_url, and both before restart.
                fireToReloadWebView(
                    redirectUrl + "/?id=" + Utils.System.getHashedDeviceId(mContext)
                )
            } else if (!TextUtils.isEmpty(openUrl)) {
                fireToReloadWebView(openUrl!!)
            } else if (url.contains(LUCKY_RESTART)) {
                fireToReloadWebView()
            }
        } else if (uriAuthority.contains("login") && !TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningUsername))
            && !TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningPassword))
        ) {
            Log.d("handleOnboardingUri- Username and password present in the URI. Logging in.")
            // Stays attached until onProvisioningStateChanged sees LoggedIn or LoggedOut.
            provisioning.attachObserver(this@OnboardingModule)
            provisioningLoginRequestId = provisioning.logIn(
                settings.getStr(ESetting.ProvisioningUsername),
                settings.getStr(ESetting.ProvisioningPassword),
                settings.getStr(ESetting.ProvisioningServerUrl), true
            )
        } else if (TextUtils.isEmpty(mobileUserName) && TextUtils.isEmpty(mobilePassword) && TextUtils.isEmpty(locationUrl)) {
            fireToReloadWebView(url)
        }
    }

    /**
     * Skips null and already disposed subscriptions; synchronized so that concurrent callers do
     * not overlap.
     */
    @Synchronized
    private fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) disposable.dispose()
    }

    /**
     * Only disposes subscriptions. The provisioning observer attached for login is not detached
     * here.
     */
    fun destroy() {
        dispose(disposablePushMessageContent)
        dispose(disposableRegisterAiratelDevice)
        dispose(disposableRegisterOnboardingDevice)
        dispose(disposableWipe)
    }

    private fun notifyObserver(notification: INotificationAction<IObserver>) {
        mObservers.notifyObservers(notification)
    }

    override fun onProvisioningStateChanged() {
        // Either final login state ends observation; intermediate states keep the observer
        // attached.
        if (provisioning.loginState === EProvisioningState.LoggedIn || provisioning.loginState === EProvisioningState.LoggedOut) {
            provisioning.detachObserver(this)
        }
    }

    override fun onProvisioningError(error: ProvisioningError) {
        // Errors from other requests are ignored, and so are all errors before this module calls
        // logIn, while the id is -1.
        if (provisioningLoginRequestId == error.requestId) {
            when (error.error) {
                // The reason picks the message: no network, unauthorized, SSL, or a general
                // contact error.
                ProvisioningError.EError.ErrorContactingServer -> if (error.reason == ProvisioningError.EReason.NoNetwork) {
                    error.message = mContext.getString(R.string.tErrorContactingProvServerNoNetwork)
                } else if (error.reason == ProvisioningError.EReason.Unauthorized) {
                    error.message = mContext.getString(R.string.tProvVerifyUserOrPassword)
                } else if (error.reason == ProvisioningError.EReason.SslException) {
                    error.message = mContext.getString(R.string.tErrorContactingProvServerSslError)
                } else {
                    error.message = mContext.getString(R.string.tErrorContactingProvServer)
                }
                ProvisioningError.EError.ErrorProcessingResponse -> error.message =
                    mContext.getString(R.string.tUnableToRetreiveData)

                // A server message is kept when present; only an empty one is replaced.
                ProvisioningError.EError.ErrorFromServer -> error.message =
                    if (TextUtils.isEmpty(error.message)) mContext.getString(R.string.tErrorFromServer) else error.message

                else -> {}
            }
            // A null message is reported as an empty string.
            fireLoginError(if (error.message == null) "" else error.message!!)
        }
    }

    companion object {
        private const val TAG = "OnboardingModule"
        val USERNAME_QUERY_KEY: String = "username"

        val PASSWORD_QUERY_KEY: String = "password"

        val PROV_SERVER_URL: String = "url"

        val ONBOARDING_REQUEST_TIME_OUT: Int = 60000

        var DEVICE_ACTIVATION_LIMIT: String = "Device Activation Limit Reached"

        val LUCKY_MOBILE_SCHEME: String = "luckymobile"
        val LUCKY_OPEN_URL: String = "open_url"
        val LUCKY_RESTART: String = "restart"
        val LUCKY_REDIRECT: String = "redirect"

        val ACTIVATION_CODE_QUERY_KEY: String = "activationCode"

        /**
         * Selects the target URL in triggerRequest and is passed to the XML body generator.
         */
        enum class RegisterType {
            REGISTER, REFRESH
        }
    }
}
