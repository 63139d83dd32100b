package com.lanvino.common.pushtotalk

/** The push-to-talk conversations (channels) the user takes part in. */
class PttConversations {
    private val conversations = mutableListOf<String>()

    val count: Int get() = synchronized(conversations) { conversations.size }
}
