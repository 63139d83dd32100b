package com.lanvino.common.controller.provisioning.core

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.ThreadExecutors
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Logs in to the provisioning server and refreshes from it; observers hear of state changes and errors.
 * An accepted request's answer configures the app: its settings are applied, its accounts added or updated,
 * and the kept accounts it no longer names removed.
 */
class Provisioning(private val context: Context, private val settings: Settings, private val accounts: IAccounts) {
    private val observers = SyncObservableDelegate<IProvisioningObserver>()
    private val lastRequestId = AtomicInteger()

    @Volatile
    var loginState = EProvisioningState.LoggedOut
        private set

    fun attachObserver(observer: IProvisioningObserver) = observers.attachObserver(observer)

    fun detachObserver(observer: IProvisioningObserver) = observers.detachObserver(observer)

    /** Returns the id that the errors of this login carry; [storeCredentials] keeps the given values in settings. */
    fun logIn(username: String?, password: String?, serverUrl: String?, storeCredentials: Boolean): Int {
        if (storeCredentials) {
            val transaction = settings.startTransaction()
            transaction.set(ESetting.ProvisioningUsername, username)
            transaction.set(ESetting.ProvisioningPassword, password)
            transaction.set(ESetting.ProvisioningServerUrl, serverUrl)
            transaction.commitUpdates()
        }
        setState(EProvisioningState.LoggingIn)
        return send(ERequestType.Login, username, password, serverUrl)
    }

    /** Asks the configured server again with the stored credentials; with no server set nothing is sent. */
    fun triggerRefresh() {
        val serverUrl = settings.getStr(ESetting.ProvisioningServerUrl)
        if (serverUrl.isNullOrEmpty()) return
        send(ERequestType.Refresh, settings.getStr(ESetting.ProvisioningUsername), settings.getStr(ESetting.ProvisioningPassword), serverUrl)
    }

    /** Forgets the stored credentials and, as an answer naming none would, removes the accounts; the app is logged out. */
    fun logOut() {
        val transaction = settings.startTransaction()
        transaction.set(ESetting.ProvisioningUsername, "")
        transaction.set(ESetting.ProvisioningPassword, "")
        transaction.commitUpdates()
        keepAccounts(emptyList())
        setState(EProvisioningState.LoggedOut)
    }

    private fun send(type: ERequestType, username: String?, password: String?, serverUrl: String?): Int {
        val request = ProvisioningRequest(lastRequestId.incrementAndGet(), username, password, serverUrl, type)
        ThreadExecutors.scheduleWork {
            val error = request.execute(context, settings.getBool(ESetting.ProvisioningIgnoreTlsCertVerify)) ?: apply(request)
            Log.d(TAG, request.info.toString("Provisioning request ${request.id}", TAG))
            // told on the main thread, so a caller there has the request id before the answer arrives
            ThreadExecutors.scheduleForegroundWork({
                if (error != null) observers.notifyObservers { it.onProvisioningError(error) }
                when {
                    error == null -> setState(EProvisioningState.LoggedIn)
                    type == ERequestType.Login -> setState(EProvisioningState.LoggedOut)
                }
            }, 0)
        }
        return request.id
    }

    /** Applies the answer (see the README); one that cannot be read changes nothing and is the request's error. */
    private fun apply(request: ProvisioningRequest): ProvisioningError? {
        val answered = try {
            val answer = JSONObject(request.info.responseData.orEmpty())
            val values = answer.optJSONObject("settings") ?: JSONObject()
            val updates = values.keys().asSequence().associate { name ->
                ESetting.valueOf(name) to values.get(name).let { value -> if (value is JSONArray) List(value.length(), value::get) else value }
            }.filterKeys { !it.name.startsWith("Billing") }   // billing's own records are not provisioned
            val list = answer.optJSONArray("accounts") ?: JSONArray()
            val answeredAccounts = List(list.length()) { Accounts.readSettings(list.getJSONObject(it)) }
            settings.startTransaction().apply { updates.forEach { (key, value) -> set(key, value) } }.commitUpdates()
            answeredAccounts
        } catch (e: Exception) {
            return ProvisioningError(request.id, ProvisioningError.EError.ErrorProcessingResponse, message = e.toString()).also { request.finish(it) }
        }
        keepAccounts(answered)
        return null
    }

    /** The [answered] accounts are added or updated, the kept ones they leave out removed. */
    private fun keepAccounts(answered: List<Map<EAccountSetting, Any?>>) {
        answered.forEach(accounts::addOrUpdateAccount)
        val identifiers = answered.map { Account(it).identifier }
        accounts.accounts.filter { !it.isTemporary && it.identifier !in identifiers }.forEach(accounts::removeAccount)
    }

    private fun setState(state: EProvisioningState) {
        if (loginState == state) return
        loginState = state
        observers.notifyObservers { it.onProvisioningStateChanged() }
    }

    private companion object {
        const val TAG = "Provisioning"
    }
}
