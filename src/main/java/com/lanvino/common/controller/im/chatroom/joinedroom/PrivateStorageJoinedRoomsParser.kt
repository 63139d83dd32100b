/*
 * Converts joined rooms to and from private-storage items, one item per room, keeping the list
 * order. A room written by formatToStorageData reads back with the same field values.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField.JOIN_TIME
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField.LAST_VIEWED
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField.LAST_VIEWED_ID
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField.NOTIFICATION
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField.ROOM_CREATOR
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField.ROOM_NAME
import com.lanvino.common.controller.im.v2.Jid
import org.json.JSONObject

/** Joined rooms in private storage: an item a room, named by the room's address, its fields a JSON object keyed by field name. */
object PrivateStorageJoinedRoomsParser {
    fun parseFromStorageData(data: List<Xmpp.XmppStorageData>): List<JoinedRoomData> = data.map { item ->
        val json = JSONObject(item.value)
        JoinedRoomData(Jid.fromString(item.name)).apply {
            // optString and optLong give "" and 0 for a missing field, the same as a fresh
            // JoinedRoomData.
            roomName = json.optString(ROOM_NAME.name)
            roomCreator = json.optString(ROOM_CREATOR.name)
            joinTime = json.optLong(JOIN_TIME.name)
            lastViewed = json.optLong(LAST_VIEWED.name)
            // has is checked because optString would turn a missing id into ""; a missing field
            // stays null.
            lastViewedMsgId = if (json.has(LAST_VIEWED_ID.name)) json.getString(LAST_VIEWED_ID.name) else null
            notification = json.optString(NOTIFICATION.name)
        }
    }

    fun formatToStorageData(rooms: List<JoinedRoomData>): List<Xmpp.XmppStorageData> = rooms.map { room ->
        Xmpp.XmppStorageData().apply {
            name = room.roomJid.userAtDomain
            // JSONObject.put with a null value removes the key, so a null lastViewedMsgId is left
            // out and reads back as null.
            value = JSONObject().put(ROOM_NAME.name, room.roomName).put(ROOM_CREATOR.name, room.roomCreator)
                .put(JOIN_TIME.name, room.joinTime).put(LAST_VIEWED.name, room.lastViewed)
                .put(LAST_VIEWED_ID.name, room.lastViewedMsgId).put(NOTIFICATION.name, room.notification).toString()
        }
    }
}
