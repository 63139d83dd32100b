package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings

/** A session of the SDK's remote sync module; [handler] gets its events. */
class RemoteSyncConnection<H : SipRemoteSyncHandler>(private val api: SipRemoteSyncApi, val handler: H) {

    class Settings(
        val webSocket: WebSocketSettings,
        val deviceInfo: Remotesync.ClientDeviceInfo,
        val password: String,
        val accounts: List<SyncAccount>,
    )

    private val session = api.create(handler)

    var accounts: List<SyncAccount> = emptyList()
        private set

    /** Packs a call type and the features a call used into an item state. */
    val historyBitsHelper: SipRemoteSyncApi get() = api

    fun configure(settings: Settings) {
        accounts = settings.accounts
        api.configureSettings(session, settings.webSocket, settings.deviceInfo, settings.password, accounts.map { it.account })
    }

    fun connect() = api.connect(session)

    fun disconnect() = api.disconnect(session)

    fun dispose() = api.destroy(session)

    fun send(request: RemoteSyncRequest) = request.send(api, session)
}
