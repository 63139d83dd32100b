package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.R
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.ui.main.im.TextMessageItem

/**
 * A conversation's messages, oldest first, as items of its screen's list; the messages shown are marked read, and
 * the remote party of a one-on-one conversation gets a read receipt for each.
 */
class InstantMessageDataProvider(val imData: ImData, private val chatApi: ChatApi, private val getString: (Int) -> String) {
    private val markVisibleMessagesRead = MarkVisibleMessagesRead(this)

    fun getMessages(conversation: ConversationId): List<MessageListItemData> = when (conversation) {
        is ConversationId.OneOnOneId -> imData.getMessagesForConversation(conversation.id)
            .map { TextMessageItem(it.status == 10, it.remoteAddress, it.message, STATUS[it.status]?.let(getString).orEmpty()) }
            .also { chatApi.notifyMessagesRead(conversation.id, imData.markMessagesRead(conversation.id)) }
        is ConversationId.ChatRoomId -> imData.chatRepo.getMessages(conversation.id).also(markVisibleMessagesRead)
            .map { TextMessageItem(it.incoming, null, it.text, "") }
    }

    private companion object {
        /** The word for each state of an outgoing message (1 sending, 2 sent, 3 failed, 4 delivered, 5 not delivered, 6 seen). */
        val STATUS = mapOf(1 to R.string.tMessageSending, 2 to R.string.tMessageSent, 3 to R.string.tMessageNotSent,
            4 to R.string.tMessageDelivered, 5 to R.string.tMessageNotSent, 6 to R.string.tMessageRead)
    }
}
