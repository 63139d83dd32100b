package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.SipRemoteSyncApi.ECallHistoryCallType
import com.counterpath.sdk.pb.Remotesync
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

private const val SDK_CALL_TYPE = "CALL_HISTORY_CALL_TYPE_"

/** The item type of call history on the sync server. */
internal const val CALL_HISTORY_ITEM = 3

internal fun fromSdkCallType(type: ECallHistoryCallType) = CallType.valueOf(type.name.removePrefix(SDK_CALL_TYPE))

internal fun toSdkCallType(type: CallType) = ECallHistoryCallType.valueOf(SDK_CALL_TYPE + type.name)

/** The features a call used, as the server keeps them: 1 for a conference. */
internal fun utilizationStateFromCallType(entity: CallLogEntity) =
    if (entity.callType == CallType.CONFERENCE || entity.callType == CallType.CONFERENCE_HOSTED) 1 else 0

/** The SIP account in the call's domain; without one, the domain's conference user (conference calls are on domain vccs). */
internal fun CallLogEntity.getSyncAccount(accounts: IAccounts) =
    accounts.getAccount { it.type == EAccountType.Sip && !it.isTemporary && it.getStr(EAccountSetting.Domain) == accountDomain }
        ?.let { SyncAccount(it.data) } ?: SyncAccount(EAccountType.Sip, "conference@$accountDomain")

/** The call as a sync item, its time in the server's clock. */
internal fun CallLogEntity.toRemoteSyncItem(
    bits: SipRemoteSyncApi,
    timestampDelta: Long,
    accounts: IAccounts,
    deviceInfo: Remotesync.ClientDeviceInfo,
) = Remotesync.RemoteSyncItem().also {
    it.clientId = id.toString()
    it.account = getSyncAccount(accounts).account
    it.itemType = CALL_HISTORY_ITEM
    it.state = bits.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(this), bits.setCallHistoryTypeBitsHelper(toSdkCallType(callType), 0))
    it.remoteAddress = number
    it.remoteName = name
    it.timestamp = date + timestampDelta
    it.duration = durationSeconds
    it.isRead = !unread
    it.isDeleted = deleted
    it.clientDeviceHash = deviceInfo.clientDeviceHash
}
