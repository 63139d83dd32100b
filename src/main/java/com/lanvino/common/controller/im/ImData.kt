package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.push.fcm.MessageToMarkAsRead
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * The IM conversations and their messages, kept in memory; each gets its id when added. An incoming
 * message (status 10) is unread until its timeSeen is set. [messagesChanged] tells of each change of a conversation's
 * messages, their read state or its swiped state. The chat rooms are in [chatRepo].
 */
class ImData : ImLocalStorage {
    sealed class ImDataEventForFcmPush {
        /** A message read through push came through XMPP and was stored as read. */
        data class MessageMarkedAsRead(val messageToMarkAsRead: MessageToMarkAsRead) : ImDataEventForFcmPush()
    }

    private val conversations = CopyOnWriteArrayList<ImConversationData>()
    private val messages = CopyOnWriteArrayList<InstantMessageData>()
    private val nextId = AtomicLong(1)
    private val removed = PublishSubject.create<ImConversationData>()
    private val changed = PublishSubject.create<Long>().toSerialized()
    private val swiped = ConcurrentHashMap.newKeySet<Long>()
    private val readThroughPush = CopyOnWriteArrayList<MessageToMarkAsRead>()
    private val fcmEvents = MutableSharedFlow<ImDataEventForFcmPush>(extraBufferCapacity = 64)

    val chatRepo = ChatRepoImpl()

    val conversationRemoved: Observable<ImConversationData> = removed

    /** The id of a conversation that was added or whose messages were added or updated. */
    val messagesChanged: Observable<Long> = changed

    val fcmPushChannelEvents: SharedFlow<ImDataEventForFcmPush> = fcmEvents

    fun getConversationById(id: Long): ImConversationData? = conversations.find { it.id == id }

    fun getConversations(): List<ImConversationData> = conversations.toList()

    fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int): ImConversationData? =
        conversations.find { it.remoteKey == remoteKey && it.type == type }

    fun addConversationBlocking(conversation: ImConversationData) {
        conversation.id = nextId.getAndIncrement()
        conversations.add(conversation)
        changed.onNext(conversation.id)
    }

    fun updateConversation(conversation: ImConversationData) = conversations.replaceAll { if (it.id == conversation.id) conversation else it }

    fun getMessageByExternalId(externalId: String): InstantMessageData? = messages.find { it.externalId == externalId }

    fun addMessageBlocking(message: InstantMessageData) {
        message.id = nextId.getAndIncrement()
        messages.add(message)
        if (message.status == 10) swiped.remove(message.conversationId)
        readThroughPush.find { it.message == message.externalId }?.let { markReadThroughPush(message, it) }
        changed.onNext(message.conversationId)
    }

    fun updateMessageSynced(message: InstantMessageData) {
        messages.replaceAll { if (it.id == message.id) message else it }
        changed.onNext(message.conversationId)
    }

    fun updateMessageSyncedSynchronously(message: InstantMessageData) = updateMessageSynced(message)

    /** The conversation's messages in the order they were stored. */
    fun getMessagesForConversation(conversationId: Long): List<InstantMessageData> = messages.filter { it.conversationId == conversationId }

    fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData> =
        getMessagesForConversation(conversationId).filter { it.status == 10 && it.timeSeen == 0L }

    /** Marks the conversation's unread messages read and gives them. */
    fun markMessagesRead(conversationId: Long): List<InstantMessageData> {
        val now = System.currentTimeMillis()
        return getUnreadMessagesForConversation(conversationId).onEach { it.timeSeen = now }
            .also { if (it.isNotEmpty()) changed.onNext(conversationId) }
    }

    /** Its notification was dismissed: it stays so until a new message comes. */
    override fun markConversationSwiped(conversationId: Long) {
        swiped.add(conversationId)
        changed.onNext(conversationId)
    }

    fun isConversationSwiped(conversationId: Long) = conversationId in swiped

    /** [pushed] was read where push showed it: stored as read now, or when it comes through XMPP. */
    fun addMessageReceivedTroughFcmPushAndMarkedAsRead(pushed: MessageToMarkAsRead) {
        val stored = messages.find { it.externalId == pushed.message }
        if (stored != null) markReadThroughPush(stored, pushed) else readThroughPush.addIfAbsent(pushed)
    }

    private fun markReadThroughPush(message: InstantMessageData, pushed: MessageToMarkAsRead) {
        if (message.timeSeen == 0L) message.timeSeen = System.currentTimeMillis()
        readThroughPush.remove(pushed)
        fcmEvents.tryEmit(ImDataEventForFcmPush.MessageMarkedAsRead(pushed))
    }
}
