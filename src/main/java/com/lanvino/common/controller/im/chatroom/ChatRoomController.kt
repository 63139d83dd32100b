package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoom
import com.counterpath.sdk.handler.XmppRoomHandler
import com.counterpath.sdk.pb.Xmpproom.XmppRoomEvents
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.followXmppChannels
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

/** A room operation the server refused, with its reason. */
class ChatRoomException(message: String) : Exception(message)

/**
 * The chat rooms of the registered XMPP accounts over the SDK's rooms: created, joined, left, invited to; their
 * messages and members go to [repo]. Each account's joined rooms and read markers are kept in its XMPP private
 * storage by a [JoinedRoomSyncApiImpl]; at registration the rooms stored there are joined again.
 */
class ChatRoomController(private val accounts: IAccounts, private val repo: ChatRepoImpl, private val imExecutor: ExecutorService) : XmppRoomHandler {
    private val syncApis = ConcurrentHashMap<String, JoinedRoomSyncApiImpl>()
    /** Room address to the room joined, or to the reason the server gave. */
    private val results = PublishSubject.create<Pair<String, Any>>().toSerialized()

    init {
        accounts.followXmppChannels(::listen) { _, sdkAccount ->
            XmppApiRoom.get(sdkAccount).removeHandler(this@ChatRoomController)
            syncApis.remove(sdkAccount.accountID)?.destroy()
            repo.getChatRooms().filter { it.accountId == sdkAccount.accountID }.forEach { repo.setChatRoomState(it.chatKey, ChatRoomState.NotJoined) }
        }
    }

    private fun listen(sdkAccount: XmppAccount) {
        XmppApiRoom.get(sdkAccount).run {
            removeHandler(this@ChatRoomController)
            addHandler(this@ChatRoomController)
        }
        val sync = JoinedRoomSyncApiImpl(sdkAccount, imExecutor, repo)
        syncApis.put(sdkAccount.accountID, sync)?.destroy()
        sync.joinRoomsListChangedObservable().subscribe({ stored ->
            stored.filter { repo.getChatRoom(sdkAccount.accountID, it.roomJid)?.state != ChatRoomState.Joined }
                .forEach { XmppApiRoom.get(sdkAccount).joinRoom(it.roomJid.userAtDomain) }
        }) { Log.fail(TAG, it) }
        sync.fetchAndUpdate()
    }

    private fun sdkAccount(accountId: String?): XmppAccount? = accounts.accounts.filter { it.canPerformXmppOperations() }
        .mapNotNull { it.getSdkXmppAccount() }.firstOrNull { accountId == null || it.accountID == accountId }

    /** Waits for the server's answer about [roomJid] while [request] asks it through [accountId]'s account (any, when null). */
    private fun answer(roomJid: String, accountId: String? = null, request: (XmppApiRoom) -> Unit): Single<ChatRoom> = Single.defer {
        val account = sdkAccount(accountId) ?: return@defer Single.error<ChatRoom>(ChatRoomException("No XMPP account is connected"))
        results.filter { it.first == roomJid }.firstOrError()
            .map { (it.second as? ChatRoom) ?: throw ChatRoomException(it.second.toString()) }
            .doOnSubscribe { request(XmppApiRoom.get(account)) }
    }

    /** Creates the room [name] on the first registered XMPP account's conference server, which joins it. */
    fun createRoom(name: String): Single<ChatRoom> {
        val domain = sdkAccount(null)?.accountID?.substringAfter('@') ?: ""
        val roomJid = name.trim().lowercase().replace(Regex("\\s+"), "-") + "@conference." + domain
        return answer(roomJid) { it.createRoom(roomJid, name.trim()) }
    }

    /** Joins the room at [address] (a bare room name is taken on the account's conference server). */
    fun joinRoom(address: String): Single<ChatRoom> {
        val domain = sdkAccount(null)?.accountID?.substringAfter('@') ?: ""
        val roomJid = if ('@' in address) address.trim() else address.trim() + "@conference." + domain
        return answer(roomJid) { it.joinRoom(roomJid) }
    }

    /** Joins [room] again unless it is joined. */
    fun joinRoom(room: ChatRoom): Completable = if (room.state == ChatRoomState.Joined) Completable.complete()
        else answer(room.chatKey.userAtDomain, room.accountId) { it.joinRoom(room.chatKey.userAtDomain) }.ignoreElement()

    /** Invites each of [addresses] to [room]. */
    fun invite(room: ChatRoom, addresses: List<String>): Completable = Completable.fromAction {
        val api = XmppApiRoom.get(sdkAccount(room.accountId) ?: throw ChatRoomException("No XMPP account is connected"))
        addresses.forEach { api.invite(room.chatKey.userAtDomain, it) }
    }

    /** Takes [member] out of [room]: the user leaves it, or its owner removes another member. */
    fun removeMember(room: ChatRoom, member: String) {
        val sdk = sdkAccount(room.accountId) ?: return
        XmppApiRoom.get(sdk).removeMember(room.chatKey.userAtDomain, member)
        if (member == sdk.accountID) syncApis[sdk.accountID]?.removeJoinedRoom(JoinedRoomData(room.chatKey))
    }

    /** Sends [text] to the room and stores it as sent; false when the room could not take it. */
    fun sendMessage(room: ChatRoom, text: String): Boolean {
        val messageId = sdkAccount(room.accountId)?.let { XmppApiRoom.get(it).sendMessage(room.chatKey.userAtDomain, text) } ?: return false
        repo.addMessage(Message(room.id, text, messageId, System.currentTimeMillis(), false))
        return true
    }

    override fun onRoomJoined(api: XmppApiRoom, event: XmppRoomEvents.RoomJoinedEvent) {
        val accountId = api.account.accountID
        val key = Jid.fromString(event.roomJid)
        val room = repo.getChatRoom(accountId, key) ?: ChatRoom(key, accountId).also { repo.addChatRoom(it) }
        room.name = event.name
        room.owner = event.owner
        repo.setMembers(room, event.members)
        repo.setChatRoomState(key, ChatRoomState.Joined)
        syncApis[accountId]?.addJoinedRoom(JoinedRoomData(key).apply {
            roomName = event.name
            roomCreator = event.owner
            joinTime = System.currentTimeMillis() / 1000
        })
        results.onNext(event.roomJid to room)
    }

    override fun onMembersChanged(api: XmppApiRoom, event: XmppRoomEvents.MembersChangedEvent) {
        val room = repo.getChatRoom(api.account.accountID, Jid.fromString(event.roomJid)) ?: return
        repo.setMembers(room, event.members)
        if (api.account.accountID !in event.members) repo.setChatRoomState(room.chatKey, ChatRoomState.NotJoined)
    }

    /** An invitation is told to the invited account's SDK handlers; the user joins the room from the join-room screen. */
    override fun onInvitation(api: XmppApiRoom, event: XmppRoomEvents.InvitationEvent) =
        Log.i(TAG, "Invited to ${event.roomJid} by ${event.from}")

    override fun onNewMessage(api: XmppApiRoom, event: XmppRoomEvents.RoomMessageEvent) {
        val room = repo.getChatRoom(api.account.accountID, Jid.fromString(event.roomJid)) ?: return
        if (repo.getMessageByExternalId(event.messageId) == null) repo.addMessage(Message(room.id, event.text, event.messageId, event.timestamp, true))
    }

    override fun onError(api: XmppApiRoom, event: XmppRoomEvents.RoomErrorEvent) {
        Log.w(TAG, event.errorText)
        results.onNext(event.roomJid to event.errorText)
    }

    private companion object {
        const val TAG = "ChatRoomController"
    }
}
