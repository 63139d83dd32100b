package com.lanvino.common.controller.im

/** What the IM store keeps of conversations besides their messages. */
interface ImLocalStorage {
    /** The user dismissed the conversation's notification. */
    fun markConversationSwiped(conversationId: Long)
}
