package com.lanvino.common.controller.im.roomdb.entities

import com.lanvino.common.controller.im.chatroom.ChatRoomState
import com.lanvino.common.controller.im.v2.Jid

/** A chat room at [chatKey] of the XMPP account [accountId] (its user@domain); its [id] is given when it is stored. */
class ChatRoom(val chatKey: Jid, val accountId: String) {
    var id = 0L
    var state = ChatRoomState.NotJoined
    var unreadCount = 0
    var name = ""
    /** The owner's and the members' bare addresses. */
    var owner = ""
    var members: List<String> = emptyList()
    val publicRoom = false
}
