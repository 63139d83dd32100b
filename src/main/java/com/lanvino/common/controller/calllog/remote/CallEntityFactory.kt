/*
 * Builds a local call log row for an owner from a sync server item.
 */
package com.lanvino.common.controller.calllog.remote

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/** Makes call log rows of [owner] from items of the sync server. */
internal object CallEntityFactory {
    fun create(update: CallLogNotificationUpdate, owner: String) = create(update.item, owner)

    /**
     * accountDomain keeps the part after '@', so "user@host" gives "host", or the whole string
     * when there is no '@'. A null remote name becomes empty, and id stays 0 so that insertion
     * assigns one.
     */
    fun create(item: Remotesync.RemoteSyncItem, owner: String) = CallLogEntity(
        serverId = item.serverId,
        provisioningUser = owner,
        accountDomain = item.account.substringAfter('@'),
        number = item.remoteAddress,
        name = item.remoteName.orEmpty(),
        date = item.timestamp,
        durationSeconds = item.duration,
        callType = fromSdkCallType(SipRemoteSyncApi.getCallHistoryTypeBitsHelper(item.state)),
        unread = !item.isRead,
        deleted = item.isDeleted,
    )
}
