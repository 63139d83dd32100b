/*
 * Keeps only messages not yet READ, sets each one's readState to READ in place, and passes that
 * list to the chat repository's markRead.
 */
package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState

internal class MarkVisibleMessagesRead(
    private val provider: InstantMessageDataProvider,
) : (List<Message>) -> Unit {
    override fun invoke(messages: List<Message>) {
        // markRead still runs on an empty list, for example when all three inputs are already
        // READ.
        messages
            .filter { msg -> msg.readState != MessageReadState.READ }
            .map { msg -> msg.apply { readState = MessageReadState.READ } }
            .run { provider.imData.chatRepo.markRead(this) }
    }
}
