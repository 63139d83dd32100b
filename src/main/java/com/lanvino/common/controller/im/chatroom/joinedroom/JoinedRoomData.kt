package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.Jid

/** A room the account joined, as kept in its private storage; times are in seconds since the epoch. */
class JoinedRoomData(val roomJid: Jid) {
    var roomName = ""
    var roomCreator = ""
    var joinTime = 0L
    var lastViewed = 0L
    var lastViewedMsgId: String? = null
    var notification = ""

    override fun toString() = "JoinedRoomData($roomJid, $roomName)"
}

enum class JoinRoomStorageField { ROOM_ID, ROOM_NAME, ROOM_CREATOR, JOIN_TIME, LAST_VIEWED, LAST_VIEWED_ID, NOTIFICATION }
