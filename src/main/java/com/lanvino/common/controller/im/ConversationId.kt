package com.lanvino.common.controller.im

/** Which conversation: a one-on-one conversation or a chat room, by its stored id. */
sealed class ConversationId {
    data class OneOnOneId(val id: Long) : ConversationId()

    data class ChatRoomId(val id: Long) : ConversationId()
}
