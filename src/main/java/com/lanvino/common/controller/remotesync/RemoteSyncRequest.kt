/*
 * Each subclass holds the arguments of one SipRemoteSyncApi call. RemoteSyncConnection.send passes
 * in its api and session id, and the Long returned is the request id. send is internal, so code
 * outside the module sends requests through a connection.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync

/** A request sent on a [RemoteSyncConnection]; sending gives its request id. */
sealed class RemoteSyncRequest {
    internal abstract fun send(api: SipRemoteSyncApi, session: Int): Long
}

class FetchRangeRevisionRequest(private val account: SyncAccount) : RemoteSyncRequest() {
    /**
     * Passes the account's address string, not the SyncAccount itself.
     */
    override fun send(api: SipRemoteSyncApi, session: Int) = api.fetchRangeRevision(session, account.account)
}

class SyncItemRequest(private val item: Remotesync.RemoteSyncItem) : RemoteSyncRequest() {
    /**
     * Wraps the item in a one-element list for the same syncItems call that SyncItemsRequest
     * makes.
     */
    override fun send(api: SipRemoteSyncApi, session: Int) = api.syncItems(session, listOf(item))
}

class SyncItemsRequest(private val items: List<Remotesync.RemoteSyncItem>) : RemoteSyncRequest() {
    override fun send(api: SipRemoteSyncApi, session: Int) = api.syncItems(session, items)
}

class UpdateItemRequest(
    private val serverId: Long,
    private val isRead: Boolean,
    private val isDeleted: Boolean,
    private val state: Int,
    private val clientId: String,
    private val duration: Int,
) : RemoteSyncRequest() {
    /**
     * The argument order differs from the constructor's: clientId follows serverId, and state
     * comes before duration.
     */
    override fun send(api: SipRemoteSyncApi, session: Int) =
        api.updateItem(session, serverId, clientId, isRead, isDeleted, state, duration)
}

/** The lists are index-aligned; items are found by server id, so clientIds is not sent. */
class UpdateItemsRequest(
    private val accounts: List<String>,
    private val itemTypes: List<Int>,
    val clientIds: List<String>,
    private val serverIds: List<Long>,
    private val isRead: Boolean,
    private val isDeleted: Boolean,
) : RemoteSyncRequest() {
    override fun send(api: SipRemoteSyncApi, session: Int) =
        api.updateItems(session, accounts, itemTypes, serverIds, isRead, isDeleted)
}
