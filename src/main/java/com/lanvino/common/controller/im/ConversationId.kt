package com.lanvino.common.controller.im

/** Which conversation: a one-on-one conversation by its stored id. */
sealed class ConversationId {
    data class OneOnOneId(val id: Long) : ConversationId()
}
