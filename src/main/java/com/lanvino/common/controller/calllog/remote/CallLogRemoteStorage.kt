package com.lanvino.common.controller.calllog.remote

import android.content.Context
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.util.Log
import java.util.EnumSet

/**
 * Call history kept on the sync server (CallHistoryStrettoSyncUrl). It stays idle unless sync is on,
 * the server is set and there is a SIP account to sync; it starts again when those settings or the accounts change.
 * Calls added while it is idle wait in the sync table and go up after its first fetch.
 */
class CallLogRemoteStorage(
    private val settings: Settings,
    private val accounts: IAccounts,
    private val db: CallLogDatabase,
    private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
    private val context: Context,
) : ISettingsObserver {
    private val TAG = "CallLogRemoteStorage"
    private var module: Module? = null
    private var sipPhone: SipPhoneAndroid? = null

    init {
        settings.attachWeakObserver(this, EnumSet.of(ESetting.FeatureRemoteSync, ESetting.UseCallHistoryStrettoSync,
            ESetting.CallHistoryStrettoSyncUrl, ESetting.CallHistoryStrettoSyncPassword, ESetting.Accounts))
    }

    /** A change of the accounts matters only while sync waits for a SIP account. */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (module == null || changedSettings != setOf(ESetting.Accounts)) sipPhone?.let(::onSipPhoneReady)
    }

    @Synchronized
    fun onSipPhoneReady(sipPhone: SipPhoneAndroid) {
        this.sipPhone = sipPhone
        module?.dispose()
        module = null
        if (!settings.getBool(ESetting.FeatureRemoteSync) || !settings.getBool(ESetting.UseCallHistoryStrettoSync)
            || settings.getStr(ESetting.CallHistoryStrettoSyncUrl).isNullOrBlank()
            || accounts.getAccounts { it.type == EAccountType.Sip && !it.isTemporary }.isEmpty()) {
            Log.d(TAG, "Call log sync is off")
            return
        }
        module = Module(SipRemoteSyncApi.get(sipPhone), backgroundOrForegroundObservable, accounts, settings,
            db.callLogDao(), db.hardDeleteDao(), db.syncDao(), context)
    }

    fun add(ids: List<Long>) = module?.add(ids) ?: db.syncDao().put(ids.map { SyncEntity(item = it, action = Action.SYNC_ITEM) })

    fun remove(ids: List<Long>) = module?.remove(ids)

    fun markAsSeen(ids: List<Long>) = module?.markAsSeen(ids)
}
