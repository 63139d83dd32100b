package com.lanvino.common.notification

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState

/** The chat notifications: one per conversation or chat room, its messages as lines. */
class NotificationsHandler(private val context: Context) {
    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Shows [messages] at once under the notification of conversation [selfHandle] (else of the first
     * message's conversation); an empty list removes that notification.
     */
    fun forceIMtNotifications(messages: List<MessageNotificationData>, selfHandle: Long?) {
        val conversationId = selfHandle ?: messages.firstOrNull()?.conversationId ?: return
        if (messages.isEmpty()) return notificationManager.cancel(TAG, conversationId.toInt())
        show(TAG, conversationId.toInt(), messages.map { it.message })
    }

    /** Shows each chat room's unread messages under its notification; a room with none has no notification. */
    fun forceChatRoomNotifications(chatRepo: ChatRepoImpl) = chatRepo.getChatRooms().forEach { room ->
        val unread = chatRepo.getMessages(room.id).filter { it.readState == MessageReadState.UNREAD }.map { it.text }
        if (unread.isEmpty()) notificationManager.cancel(ROOM_TAG, room.id.toInt()) else show(ROOM_TAG, room.id.toInt(), unread)
    }

    private fun show(tag: String, id: Int, lines: List<String>) {
        val title = context.getString(R.string.tChatRoomMessage)
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH).setName(title).build())
        val style = NotificationCompat.InboxStyle()
        lines.forEach { style.addLine(it) }
        notificationManager.notify(tag, id, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify_registered)
            .setContentTitle(title)
            .setContentText(lines.last())
            .setStyle(style)
            .build())
    }

    private companion object {
        const val TAG = "IM"
        const val ROOM_TAG = "ROOM"
        const val CHANNEL_ID = "im_messages"
    }
}
