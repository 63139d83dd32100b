/*
 * Fetches the airtime balance for the primary SIP account and publishes it, and separately fetches
 * an integer points balance. Refreshes start when a registration channel changes state, when the
 * primary account changes, when a call ends or when the app returns to the foreground. Each
 * refresh goes through updateAccountBalance, which runs an HTTPS GET on an IO thread, reads the
 * body as text and parses it with AirTimeSharingDataHandler. A parsed result is written to the
 * account's Points setting and then emitted on the shared BehaviorProcessor. The points lookup is
 * a separate blocking POST that returns the number as text, or an empty string on failure.
 */
package com.lanvino.common.airtimesharing

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory

/**
 * Creating an instance attaches the accounts and phone observers and subscribes to foreground
 * changes straight away, so refreshes can start as soon as the constructor returns.
 */
class AccountBalanceModule(val context : Context, val setting : Settings, val accounts : IAccounts, val phoneController: PhoneController, backgroundOrForegroundObservable: BackgroundOrForegroundObservable) {
    private val TAG = "AccountBalanceModule"

    /**
     * A BehaviorProcessor replays the latest balance to each new subscriber. It is serialized
     * because onNext is called from IO-thread request chains that can overlap.
     */
    private val accountBalanceProcessor : FlowableProcessor<AirTimeSharingData> = BehaviorProcessor.create<AirTimeSharingData>().toSerialized()
    /**
     * hide() returns a plain Flowable, so callers can subscribe but cannot push values into the
     * processor.
     */
    fun getAccountBalanceFlowable(): Flowable<AirTimeSharingData> = accountBalanceProcessor.hide()

    /**
     * Holds only the most recent request; each refresh overwrites it.
     */
    private var requestDisposable : Disposable? = null

    private val accountsStateObserver = object : IAccountsStateObserver {

        override fun onStateChanged(account: Account, state: ERegistrationState) {}

        // Any channel change on any account triggers a refresh; updateAccountBalance then drops
        // accounts that are not primary.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            updateAccountBalance(account)
        }
    }

    private val accountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            // Other account changes are ignored; only a new primary account, when one exists, is
            // refreshed.
            if(changes.isPrimaryAccountChanged){
                val primaryAccount = accounts.primaryAccount
                if(primaryAccount != null)
                    updateAccountBalance(primaryAccount)
            }
        }
    }

    private val phoneCtrlObserver = object : PhoneObserverAdapter() {
        override fun onCallEnded(numberOfCalls: Int) {
            // Refreshes every enabled SIP account, but only the primary one actually sends a
            // request.
            updateAccountBalanceForAllEnabledSip()
        }
    }

    private var backgroundOrForegroundDisposable: Disposable? = null

    init {

        accounts.attachStateObserver(accountsStateObserver)
        accounts.attachChangeObserver(accountsChangeObserver)
        phoneController.observable.attachWeakObserver(phoneCtrlObserver)

        // The foreground stream is observed on the main thread, and its errors and completion are
        // ignored.
        backgroundOrForegroundDisposable = backgroundOrForegroundObservable.observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {},
                        onComplete = {},
                        onNext = this::onBackgroundOrForegroundChanged
                )
    }

    private fun onBackgroundOrForegroundChanged(state: BackgroundOrForegroundState){
        if(state == BackgroundOrForegroundState.Foreground)
            // Background transitions do nothing; only coming to the foreground triggers a refresh.
            updateAccountBalanceForAllEnabledSip()
    }

    fun updateAccountBalanceForAllEnabledSip() {
        // The feature check here is repeated inside updateAccountBalance, which also requires the
        // account to be primary and ready to place a call.
        for (account in accounts.getAccounts(AccountsFilter.ENABLED_SIP)) {
            if (isFullEnabledAirtimesharing(account))
                updateAccountBalance(account)
        }
    }

    private fun updateAccountBalance(account: Account){
        // All three conditions must hold, otherwise no request is made and nothing is emitted.
        if (accounts.isPrimaryAccount(account) &&
                isFullEnabledAirtimesharing(account) && account.isReadyToPlaceCall()) {

            // If the connection failed, the callable returns null, and in RxJava 2 fromCallable
            // turns a null into an error that reaches the logging error handler. A missing error
            // stream ends the same way.
            requestDisposable = Observable.fromCallable{
                val conn = triggerRequest(account)
                // on a failed request the server's error body is read instead
                val inputStream =
                        if (conn != null && conn.responseCode == HttpURLConnection.HTTP_OK)
                             conn.inputStream
                        else {
                            logMessage("Error performing HTTP post request for get account balance")
                            conn?.errorStream
                        }

                inputStream}
                    .subscribeOn(Schedulers.io())
                    .map { parsedInputStream(it) }
                    .map { xmlResult ->
                        logMessage( "result from server= $xmlResult")
                        val airTimeSharingData = getAirtimeSharingDataFromResult(xmlResult, account)
                        if(airTimeSharingData != null) {
                            // The Points setting is written before the value is emitted, so
                            // subscribers that read the setting see the new balance.
                            storeAccountPoints(airTimeSharingData.accountId, airTimeSharingData.amount, airTimeSharingData.currency)
                            accountBalanceProcessor.onNext(airTimeSharingData)
                        }
                    }
                    .subscribe(
                            {},
                            {logMessage(it?.message)}
                    )
        }
    }

    private fun getAirtimeSharingDataFromResult(xmlResult: String, account: Account): AirTimeSharingData? {

        // Any exception from parser setup or from malformed XML gives null, so nothing is stored
        // or emitted for this response.
        return try {
            val airTimeSharingData = AirTimeSharingData()
            val parserFactory = SAXParserFactory.newInstance()
            val parser = parserFactory.newSAXParser()
            val xr = parser.xmlReader
            // The handler fills airTimeSharingData in place as parsing proceeds, which is why the
            // same object is returned afterwards.
            val handler = AirTimeSharingDataHandler(airTimeSharingData, account)
            xr.contentHandler = handler
            // Kotlin's toByteArray encodes as UTF-8 by default.
            parser.parse(ByteArrayInputStream(xmlResult.toByteArray()), handler)
            airTimeSharingData
        }catch (e: Exception){
            logMessage( "Airtimesharing data is null ")
            null
        }
    }

    private fun parsedInputStream(result: InputStream?): String {

        // The !! throws on a null stream, and that error reaches the subscriber's error handler.
        // use closes the reader after the whole body is read.
        return result!!.bufferedReader().use { it.readText() }

    }

    private fun triggerRequest(account: Account): HttpsURLConnection? {
        // Any exception gives null instead of a connection. That includes a bad URL, a missing
        // setting, a non-HTTPS URL failing the cast, and a connect failure.
        return try {

            var conn: HttpsURLConnection? = null
        val url = URL(generateUrlForRequest(account))
        logMessage( "fetching account balance from url= $url")
            conn = url.openConnection() as HttpsURLConnection
                    conn.setAllowUserInteraction(false)
                    // Only the connect timeout is set, at 3000 ms; no read timeout is configured.
                    conn.setConnectTimeout(3000)
                    conn.setInstanceFollowRedirects(true)
                    conn.requestMethod = "GET"
                    conn.connect()
                    conn

        }catch (e: Exception){
            logMessage("Failed trigger request")
            null
        }
    }


    /**
     * The literal text ${username} in the stored pattern is replaced with the account's user name.
     * For example, pattern host/bal?u=${username} with user alice gives host/bal?u=alice, and the
     * result is then passed through LocalString.getBrandedString.
     */
    private fun generateUrlForRequest(account: Account): String {
        val accountBalanceUrlPattern = account.getStr(EAccountSetting.AccountBalanceUrl)!!
        val username = account.getStr(EAccountSetting.UserName)!!
        return LocalString.getBrandedString(context,accountBalanceUrlPattern.replace("\${username}", username))

    }

    /**
     * Stores the amount and currency joined by one space, for example 12.50 and EUR give 12.50
     * EUR. An unknown account id stores nothing.
     */
    fun storeAccountPoints(accountId: Int, points: String, currency: String) {
        accounts.getAccount(accountId)?.data?.apply {
            set(EAccountSetting.Points, points+" "+currency)
        }
    }

    /**
     * Prefixes the balance with a separator for display, for example 12.50 and EUR give "  -
     * 12.50 EUR".
     */
    fun getFormattedPoints(amount: String, currency: String) = "  -  $amount $currency"

    /**
     * The balance feature is on only when both global settings and the per-account flag are all
     * true.
     */
    fun isFullEnabledAirtimesharing(account: Account) =
            setting.getBool(ESetting.FeatureAccountBalance) &&
                    account.getBool(EAccountSetting.FeatureAccountBalanceAcc) &&
                    setting.getBool(ESetting.AccountBalancePresentation)

    fun isPhytterFeature() = setting.getBool(ESetting.FeatureAccountPoints)

    /**
     * The request is deferred until subscription and then runs on an IO thread. Missing user name
     * or password settings make the Single fail.
     */
    fun getPhytterObservable(account: Account): Single<String> {
       return Single.fromCallable {  getPhytterPoints(account.getStr(EAccountSetting.UserName)!!, account.getStr(EAccountSetting.Password)!!) }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Blocks the calling thread. It returns the parsed points on HTTP 200, and an empty string on
     * any other status or exception.
     */
    fun getPhytterPoints(username: String, password: String): String {
        val serverURL = Settings.get(context).getStr(ESetting.PhytterBalanceUrl)
        logMessage("getPhytterPoints() called, Phytter server URL = "+serverURL)

        var conn: CpcHttpConnection? = null

        try {

            val url = URL(serverURL)
            var query : String? = null
            // With an empty user name, no form body is built and the POST is sent without
            // parameters.
            if (!TextUtils.isEmpty(username)) {
                val params: MutableMap<String, String> = HashMap(2)
                params["username"] = username
                params["password"] = password
                query = HttpBasicUtility.getQuery(params)
            }
            conn = Factories.getHttpClientFactory().newHttpConnection(url)!!
            conn.requestMethod = "POST"
            // Connect and read timeouts are each 10 seconds.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.doInput = true
            if (query != null) {
                conn.doOutput = true
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded")
                val outputStream = conn.outputStream
                HttpBasicUtility.writeToOutputStream(outputStream, query)
            }
            conn.connect()
            val status = conn.responseCode
            if (status == HttpURLConnection.HTTP_OK) {
                val inputStream = conn.inputStream
                return readPhytterPoints(inputStream)
            } else
                logMessage("getPhytterPoints() - Unable to connect to server, status code = $status")
        } catch (e: Exception) {
            logMessage("getPhytterPoints() - Error performing HTTP POST request")
        } finally {
            // Runs on every path, including the early return from inside the try.
            conn?.disconnect()
        }
        return ""

    }

    /**
     * Only the first line is read and normalized through Int, so 042 becomes 42. Text such as 12.5
     * or an empty body makes parseInt throw NumberFormatException, and the result stays empty.
     */
    private fun readPhytterPoints(inputStream: InputStream): String {
        var balance = ""
        try {
            val br =
                    BufferedReader(InputStreamReader(inputStream))
            balance = java.lang.Integer.parseInt(br.readLine()).toString()
        } catch (e: IOException) {
            logMessage("readPhytterPoints - Error reading phytter points balance form server")
        } catch (e: NumberFormatException) {
            logMessage("readPhytterPoints - Error parsing phytter points to integer")
        }
        logMessage("readPhytterPoints() result = $balance")
        return balance
    }

    /**
     * Logs only in debug builds; other builds discard the message.
     */
    fun logMessage(text: String? = "") {
        if (Utils.Build.isDebug(context))
            Log.i(TAG, text)
    }

}
