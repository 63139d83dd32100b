package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid

enum class ChatRoomState { NotJoined, Joined }

/** The room at [key] entered [state]. */
data class ChatRoomStateEvent(val key: Jid, val state: ChatRoomState)
