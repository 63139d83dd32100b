package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync

/** The server's answer for a call log item this client sent; [clientId] is the local row id. */
internal class CallLogItemUpdate(event: Remotesync.ItemUpdate) {
    val actionFlag: SipRemoteSyncApi.EItemActionFlag = event.actionFlag
    val serverId = event.item.serverId
    val clientId = event.item.clientId?.toLongOrNull() ?: 0L
    val state: SipRemoteSyncApi.ECallHistoryCallType = SipRemoteSyncApi.getCallHistoryTypeBitsHelper(event.item.state)
    val duration = event.item.duration
}

/** A call log item added or changed on the server. */
internal class CallLogNotificationUpdate(event: Remotesync.ItemUpdate) {
    val item: Remotesync.RemoteSyncItem = event.item
    val actionFlag: SipRemoteSyncApi.EItemActionFlag = event.actionFlag
    val serverId = item.serverId
    val callType: SipRemoteSyncApi.ECallHistoryCallType = SipRemoteSyncApi.getCallHistoryTypeBitsHelper(item.state)
    val durationSeconds = item.duration
}
