package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData

/** The texts of a conversation's messages, oldest first, for its screen; the messages shown are marked read. */
class InstantMessageDataProvider(val imData: ImData) {
    private val markVisibleMessagesRead = MarkVisibleMessagesRead(this)

    fun getMessages(conversation: ConversationId): List<String> = when (conversation) {
        is ConversationId.OneOnOneId -> imData.getMessagesForConversation(conversation.id).map { it.message }
            .also { imData.markMessagesRead(conversation.id) }
        is ConversationId.ChatRoomId -> imData.chatRepo.getMessages(conversation.id).also(markVisibleMessagesRead).map { it.text }
    }
}
