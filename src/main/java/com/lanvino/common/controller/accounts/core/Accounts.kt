/*
 * Keeps the accounts in memory, saves the non-temporary ones as a JSON array under one setting,
 * and registers or unregisters them through a registration manager. Every setting change on a
 * listed account leads to saveAndNotify. saveAndNotify writes the array and tells change observers
 * whether the primary account moved. Registration state changes are passed on to state observers.
 * Registering does nothing until initRegistration has supplied the phone and the licence checker.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.filters.OrFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The accounts set up in the app (one instance per application), kept in [settings] when given; the enabled ones
 * register only while licensed. Observers hear of every add, removal and setting change.
 */
class Accounts(accounts: List<Account> = emptyList(), private val settings: Settings? = null) : IAccounts {
    /**
     * Copy-on-write, so each iteration reads a fixed snapshot while adds and removals go on from
     * other threads.
     */
    private val list = CopyOnWriteArrayList(accounts)
    /** The primary account as last told to the change observers. */
    @Volatile private var primary: Account? = getPrimaryAccount()
    private val stateObservers = CopyOnWriteArrayList<IAccountsStateObserver>()
    private val changeObservers = CopyOnWriteArrayList<IAccountsChangeObserver>()
    /**
     * sipPhone and licenseChecker stay null until initRegistration. Until then register returns
     * early.
     */
    private var sipPhone: SipPhoneAndroid? = null
    private var licenseChecker: ILicenseChecker? = null

    private val registration = object : AbstractRegistrationManager() {
        // For each channel change, observers first get the channel event and then the account's
        // overall state, which comes from its main channel.
        override fun onChannelStateChanged(account: Account, channel: RegistrationChannelId, state: IRegistrationChannelState) {
            stateObservers.forEach { it.onChannelStateChanged(account, channel, state) }
            stateObservers.forEach { it.onStateChanged(account, account.state) }
        }
    }

    init {
        // Loaded accounts get their change callback here. Added accounts get theirs in
        // addOrUpdateAccount.
        list.forEach { account -> account.setOnChange { onChanged(account) } }
    }

    /**
     * Returns a copy, so callers cannot change the list.
     */
    override fun getAccounts(): List<Account> = list.toList()

    override fun getAccounts(filter: IAccountsFilter): List<Account> = list.filter(filter::pass)

    override fun getAccount(filter: IAccountsFilter): Account? = list.firstOrNull(filter::pass)

    override fun getAccount(id: Int): Account? = list.firstOrNull { it.id == id }

    /**
     * The first enabled SIP account in list order.
     */
    override fun getPrimaryAccount(): Account? = getAccount(AccountsFilter.ENABLED_SIP)

    override fun isPrimaryAccount(account: Account) = account == getPrimaryAccount()

    /**
     * addIfAbsent makes a repeated attach of the same observer do nothing.
     */
    override fun attachStateObserver(observer: IAccountsStateObserver) { stateObservers.addIfAbsent(observer) }

    override fun detachStateObserver(observer: IAccountsStateObserver) { stateObservers.remove(observer) }

    override fun attachChangeObserver(observer: IAccountsChangeObserver) { changeObservers.addIfAbsent(observer) }

    override fun detachChangeObserver(observer: IAccountsChangeObserver) { changeObservers.remove(observer) }

    override fun disableAllAccounts() {
        val primary = getPrimaryAccount()
        for (account in getAccounts(AccountsFilter.ENABLED)) {
            // Each set also runs the account's callback, so observers hear one change per account
            // before the final summary.
            account.set(EAccountSetting.Enabled, false)
            registration.unregister(account)
        }
        // Compared with the primary from before the loop, so the summary reports whether the whole
        // operation moved it.
        val info = AccountsChangeInfo(primary != getPrimaryAccount())
        changeObservers.forEach { it.onAccountsChanged(info) }
    }

    override fun enableAllAccounts() {
        val primary = getPrimaryAccount()
        val disabled = list.filterNot { it.isEnabled }
        disabled.forEach { it.set(EAccountSetting.Enabled, true) }
        // Only accounts that were disabled before this call and are now enabled SIP or XMPP
        // accounts are registered. Accounts that were already enabled are left alone.
        register(getAccounts(OrFilter.get(AccountsFilter.ENABLED_SIP, AccountsFilter.ENABLED_XMPP)).filter { it in disabled })
        val info = AccountsChangeInfo(primary != getPrimaryAccount())
        changeObservers.forEach { it.onAccountsChanged(info) }
    }

    /** A new account registers if enabled. */
    override fun addOrUpdateAccount(values: Map<EAccountSetting, Any?>) {
        val account = Account(values)
        // Matched by the identifier built from the new values.
        val existing = getAccount(account.identifier)
        if (existing != null) {
            // An update only changes settings, each one saved and notified through the callback.
            // It neither registers nor unregisters.
            values.forEach { (key, value) -> existing.set(key, value) }
            return
        }
        // The callback is set before the account joins the list. The account is saved before it
        // registers.
        account.setOnChange { onChanged(account) }
        list.add(account)
        saveAndNotify()
        if (account.isEnabled) register(listOf(account))
    }

    override fun removeAccount(account: Account) {
        // An account not in the list is ignored.
        if (!list.remove(account)) return
        // Clearing the callback first stops later setting changes on the removed account from
        // reaching this object.
        account.setOnChange(null)
        registration.unregister(account)
        saveAndNotify()
    }

    private fun onChanged(account: Account) {
        // Changes to an account no longer listed are not saved.
        if (account in list) saveAndNotify()
    }

    private fun saveAndNotify() {
        // Temporary accounts are left out. Each account becomes an object of setting names to
        // values, with enums stored by name, for example {"Type":"Sip","Enabled":true}.
        settings?.set(ESetting.Accounts, JSONArray(list.filterNot { it.isTemporary }.map { account ->
            JSONObject(account.settings.mapKeys { it.key.name }.mapValues { (it.value as? Enum<*>)?.name ?: it.value })
        }).toString())
        val now = getPrimaryAccount()
        // Compared with the primary last reported, and then the field is updated, so each move of
        // the primary is reported once.
        val info = AccountsChangeInfo(now != primary)
        primary = now
        changeObservers.forEach { it.onAccountsChanged(info) }
    }

    fun initRegistration(sipPhone: SipPhoneAndroid, licenseChecker: ILicenseChecker, inBackground: Boolean) {
        Log.d(TAG, "initRegistration, in background: $inBackground")
        this.sipPhone = sipPhone
        this.licenseChecker = licenseChecker
        // inBackground is only logged. Accounts added or enabled before this call register here if
        // they are still unregistered.
        registerEnabledAccounts()
    }

    /** The enabled accounts that are not registered (at start, or waiting for the licence) register. */
    fun registerEnabledAccounts() = register(getAccounts(OrFilter.get(AccountsFilter.ENABLED_SIP, AccountsFilter.ENABLED_XMPP))
        .filter { it.state == ERegistrationState.Unregistered })

    private fun register(accounts: List<Account>) {
        val phone = sipPhone ?: return
        // A missing checker counts as unlicensed.
        if (licenseChecker?.isLicensed() != true) {
            Log.w(TAG, "Not licensed: no account registers")
            return
        }
        accounts.forEach { registration.register(it, phone) }
    }

    companion object {
        private const val TAG = "Accounts"
        /**
         * Keyed by the application context, so all contexts of one app share one instance. Weak
         * keys let the entry go once that context is unreachable.
         */
        private val instances = WeakHashMap<Context, Accounts>()

        @JvmStatic
        fun get(context: Context): IAccounts = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { Settings.get(context).let { Accounts(load(it), it) } }
        }

        /** The accounts kept in [settings]; an entry that cannot be read is left out. */
        private fun load(settings: Settings): List<Account> {
            val kept = settings.getStr(ESetting.Accounts)
            // A missing or empty value gives no accounts. Malformed array text throws from
            // JSONArray; only bad entries inside the array are skipped.
            if (kept.isNullOrEmpty()) return emptyList()
            val array = JSONArray(kept)
            return (0 until array.length()).mapNotNull { index ->
                runCatching { Account(readSettings(array.getJSONObject(index))) }
                    .onFailure { Log.e(TAG, "An account kept cannot be read: $it") }.getOrNull()
            }
        }

        /** An account's settings from a JSON object of [EAccountSetting] names and values; an unknown name throws. */
        @JvmStatic
        fun readSettings(json: JSONObject): Map<EAccountSetting, Any?> = json.keys().asSequence().associate { name ->
            val key = EAccountSetting.valueOf(name)
            // The raw JSON value is converted to the setting's type. A name outside
            // EAccountSetting makes valueOf throw IllegalArgumentException, which load turns into
            // a skipped entry.
            key to AbstractSettingValue.of(json.get(name)).convert(null, key.type)
        }
    }
}
