package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The IM conversations and their messages, kept in memory; each gets its id when added. */
class ImData {
    private val conversations = CopyOnWriteArrayList<ImConversationData>()
    private val messages = CopyOnWriteArrayList<InstantMessageData>()
    private val nextId = AtomicLong(1)
    private val removed = PublishSubject.create<ImConversationData>()

    val conversationRemoved: Observable<ImConversationData> = removed

    fun getConversationById(id: Long): ImConversationData? = conversations.find { it.id == id }

    fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int): ImConversationData? =
        conversations.find { it.remoteKey == remoteKey && it.type == type }

    fun addConversationBlocking(conversation: ImConversationData) {
        conversation.id = nextId.getAndIncrement()
        conversations.add(conversation)
    }

    fun updateConversation(conversation: ImConversationData) = conversations.replaceAll { if (it.id == conversation.id) conversation else it }

    fun getMessageByExternalId(externalId: String): InstantMessageData? = messages.find { it.externalId == externalId }

    fun addMessageBlocking(message: InstantMessageData) {
        message.id = nextId.getAndIncrement()
        messages.add(message)
    }

    fun updateMessageSynced(message: InstantMessageData) = messages.replaceAll { if (it.id == message.id) message else it }

    fun updateMessageSyncedSynchronously(message: InstantMessageData) = updateMessageSynced(message)
}
