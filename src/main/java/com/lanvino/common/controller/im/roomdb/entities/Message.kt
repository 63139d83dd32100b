package com.lanvino.common.controller.im.roomdb.entities

/** A chat room message; its [id] is given when it is stored, [creationTime] is in milliseconds since the epoch. */
class Message(val chatRoomId: Long, val text: String, val externalId: String, val creationTime: Long, val incoming: Boolean) {
    var id = 0L
    var readState = if (incoming) MessageReadState.UNREAD else MessageReadState.READ
}
