package com.lanvino.common.notification

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R

/** The chat notifications: one per conversation, its messages as lines. */
class NotificationsHandler(private val context: Context) {
    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Shows [messages] at once under the notification of conversation [selfHandle] (else of the first
     * message's conversation); an empty list removes that notification.
     */
    fun forceIMtNotifications(messages: List<MessageNotificationData>, selfHandle: Long?) {
        val conversationId = selfHandle ?: messages.firstOrNull()?.conversationId ?: return
        if (messages.isEmpty()) return notificationManager.cancel(TAG, conversationId.toInt())
        val title = context.getString(R.string.tChatRoomMessage)
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH).setName(title).build())
        val lines = NotificationCompat.InboxStyle()
        messages.forEach { lines.addLine(it.message) }
        notificationManager.notify(TAG, conversationId.toInt(), NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify_registered)
            .setContentTitle(title)
            .setContentText(messages.last().message)
            .setStyle(lines)
            .build())
    }

    private companion object {
        const val TAG = "IM"
        const val CHANNEL_ID = "im_messages"
    }
}
