/*
 * Holds chat rooms and their messages in lists, with one counter giving ids to both. Subscribers
 * hear full room lists on any room or message change, state events, and batches marked read.
 * unreadCount is stored on each room and changes only when updateRoomCounters or markReadChatRoom
 * set it.
 */
package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.chatroom.ChatRoomState
import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The chat rooms and their messages, kept in memory; each gets its id when added. */
class ChatRepoImpl {
    private val rooms = CopyOnWriteArrayList<ChatRoom>()
    private val messages = CopyOnWriteArrayList<Message>()
    /**
     * Shared by rooms and messages, so ids are unique across both: after rooms 1 and 2, the next
     * message added gets 3.
     */
    private val nextId = AtomicLong(1)
    /**
     * Serialized so callers on different threads can emit without their calls overlapping.
     */
    private val messagesRead = PublishSubject.create<List<Message>>().toSerialized()
    private val roomsRead = PublishSubject.create<List<ChatRoom>>().toSerialized()
    private val roomsChanged = PublishSubject.create<List<ChatRoom>>().toSerialized()
    private val roomStates = PublishSubject.create<ChatRoomStateEvent>().toSerialized()

    val onMessagesReadObservable: Observable<List<Message>> = messagesRead
    val onRoomReadObservable: Observable<List<ChatRoom>> = roomsRead
    /** All rooms, each time one is added, changes state or gets a message. */
    val chatRoomsObservable: Observable<List<ChatRoom>> = roomsChanged
    val chatRoomStateObservable: Observable<ChatRoomStateEvent> = roomStates

    fun getChatRooms(): List<ChatRoom> = rooms.toList()

    fun getChatRoom(id: Long): ChatRoom? = rooms.find { it.id == id }

    fun getChatRoom(accountId: String, key: Jid): ChatRoom? = rooms.find { it.accountId == accountId && it.chatKey == key }

    /** The room's [ChatRoom.members] are now [members]. */
    fun setMembers(room: ChatRoom, members: List<String>) {
        room.members = members
        roomsChanged.onNext(getChatRooms())
    }

    fun addChatRoom(room: ChatRoom) {
        room.id = nextId.getAndIncrement()
        rooms.add(room)
        roomsChanged.onNext(getChatRooms())
    }

    fun setChatRoomState(key: Jid, state: ChatRoomState) {
        // Every room with this address is set, whatever its account; the state event goes out
        // before the full list.
        rooms.filter { it.chatKey == key }.forEach { it.state = state }
        roomStates.onNext(ChatRoomStateEvent(key, state))
        roomsChanged.onNext(getChatRooms())
    }

    /** The room's messages, oldest first. */
    fun getMessages(chatRoomId: Long): List<Message> = messages.filter { it.chatRoomId == chatRoomId }.sortedBy { it.creationTime }

    fun addMessage(message: Message) {
        // The id is set before the message joins the list, so readers never see it without one.
        message.id = nextId.getAndIncrement()
        messages.add(message)
        roomsChanged.onNext(getChatRooms())
    }

    /**
     * sortedBy is stable, so among messages with the same creationTime the one stored last is
     * returned.
     */
    fun getLastMessageForChatRoom(chatRoomId: Long): Message? = getMessages(chatRoomId).lastOrNull()

    fun getMessageByExternalId(externalId: String?): Message? = messages.find { it.externalId == externalId }

    /**
     * Changes no room's unreadCount and sends no room list; a caller needing the count runs
     * updateRoomCounters.
     */
    fun markRead(read: List<Message>) {
        read.forEach { it.readState = MessageReadState.READ }
        messagesRead.onNext(read)
    }

    fun markReadChatRoom(chatRoomId: Long) {
        // An unknown id returns before any message is marked or any event is sent.
        val room = getChatRoom(chatRoomId) ?: return
        getMessages(chatRoomId).forEach { it.readState = MessageReadState.READ }
        room.unreadCount = 0
        roomsRead.onNext(listOf(room))
    }

    /** Counts the room's unread messages into its [ChatRoom.unreadCount]. */
    fun updateRoomCounters(room: ChatRoom?) {
        room ?: return
        // Example: a room with two UNREAD messages and one READ message gets an unreadCount of 2.
        room.unreadCount = getMessages(room.id).count { it.readState == MessageReadState.UNREAD }
    }
}
