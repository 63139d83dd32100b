/*
 * Keeps one inbox-style chat notification per conversation and per chat room in step with the
 * message store. A messages-changed event rebuilds or cancels that one conversation's
 * notification, while any chat-room change rebuilds every room's notification. Both paths post
 * through show under an id from a per-kind range, so the reply and dismiss flows can cancel by id
 * alone.
 */
package com.lanvino.common.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.lanvino.common.R
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.messagingandpresence.UseCaseOneOnOneConversationNotificationDismissed
import com.lanvino.common.messagingandpresence.UseCaseReplyToChatRoomFromNotification
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification
import com.lanvino.common.util.Log

/**
 * The chat notifications: one per conversation or chat room, its messages as lines, posted by id alone (the id the
 * reply and dismiss use cases cancel). A conversation's notification shows while it has unread incoming messages
 * and its notification was not dismissed, with reply and dismiss actions.
 */
class NotificationsHandler(private val context: Context, private val imData: ImData) {
    private val notificationManager = NotificationManagerCompat.from(context)
    private val actionIntents = NotificationActionDispatcher.IntentCreator(context)

    init {
        imData.messagesChanged.subscribe(::updateConversationNotification) { Log.fail(TAG, it) }
        // The emitted list is ignored, and all rooms are read again from the repository.
        imData.chatRepo.chatRoomsObservable.subscribe({ forceChatRoomNotifications(imData.chatRepo) }) { Log.fail(TAG, it) }
    }

    private fun updateConversationNotification(conversationId: Long) {
        val unread = imData.getUnreadMessagesForConversation(conversationId)
        val id = conversationNotificationId(conversationId)
        // No unread messages, or a conversation the user swiped away, means the notification is
        // cancelled. cancel returns Unit, so the return ends the method here.
        if (unread.isEmpty() || imData.isConversationSwiped(conversationId)) return notificationManager.cancel(id)
        // If the conversation is not found, any notification already showing is left as it is.
        val conversation = imData.getConversationById(conversationId) ?: return
        // The title is the IM address read from the buddy key, or the raw key when none can be
        // read.
        val peer = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey) ?: conversation.remoteKey
        val oneOnOne = ConversationId.OneOnOneId(conversationId)
        val reply = UseCaseReplyToOneOnOneConversationFromNotification.IntentCreator(actionIntents).createBroadcastIntent(oneOnOne, id)
        val dismiss = UseCaseOneOnOneConversationNotificationDismissed.IntentCreator(actionIntents).createBroadcastIntent(oneOnOne)
        val replyInput = RemoteInput.Builder(UseCaseReplyToOneOnOneConversationFromNotification.IntentCreator.REMOTE_INPUT_KEY)
            .setLabel(context.getString(R.string.tReply)).build()
        show(id, peer, unread.map { it.message }) {
            // The reply PendingIntent is mutable so the system can add the typed text under the
            // remote-input key.
            addAction(NotificationCompat.Action.Builder(0, context.getString(R.string.tReply), broadcast(id, reply, PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(replyInput).build())
            // The dismiss action and the delete intent share request code -id, while the reply
            // uses id, so the PendingIntents stay distinct. For example, conversation 5 gets id
            // 1005: the reply uses 1005 and dismiss uses -1005.
            addAction(0, context.getString(R.string.tDismiss), broadcast(-id, dismiss, PendingIntent.FLAG_IMMUTABLE))
            setDeleteIntent(broadcast(-id, dismiss, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    private fun broadcast(requestCode: Int, intent: Intent, mutability: Int) =
        PendingIntent.getBroadcast(context, requestCode, intent, mutability or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * A reply from the notification of conversation [selfHandle] (else of the first message's conversation) was
     * sent: its notification, with [messages], goes.
     */
    fun forceIMtNotifications(messages: List<MessageNotificationData>, selfHandle: Long?) {
        // The conversation is selfHandle if given, otherwise the first message's conversation;
        // with neither, nothing is cancelled.
        val conversationId = selfHandle ?: messages.firstOrNull()?.conversationId ?: return
        notificationManager.cancel(conversationNotificationId(conversationId))
    }

    /** Shows each chat room's unread messages under its notification, with a reply action; a room with none has no notification. */
    fun forceChatRoomNotifications(chatRepo: ChatRepoImpl) = chatRepo.getChatRooms().forEach { room ->
        val unread = chatRepo.getMessages(room.id).filter { it.readState == MessageReadState.UNREAD }.map { it.text }
        // For example, room 7 gets id 1000007.
        val id = ROOM_NOTIFICATION_IDS + room.id.toInt()
        val reply = UseCaseReplyToChatRoomFromNotification.IntentCreator(actionIntents).createBroadcastIntent(ConversationId.ChatRoomId(room.id), id)
        val replyInput = RemoteInput.Builder(UseCaseReplyToChatRoomFromNotification.IntentCreator.REMOTE_INPUT_KEY).setLabel(context.getString(R.string.tReply)).build()
        // Every room is visited, so a room whose messages are all read has its notification
        // cancelled. A room with an empty name gets the generic title.
        if (unread.isEmpty()) notificationManager.cancel(id) else show(id, room.name.ifEmpty { context.getString(R.string.tChatRoomMessage) }, unread) {
            addAction(NotificationCompat.Action.Builder(0, context.getString(R.string.tReply), broadcast(id, reply, PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(replyInput).build())
        }
    }

    /**
     * The channel is ensured on every post. Creating a channel whose id already exists does not
     * reset the user's settings for it.
     */
    private fun show(id: Int, title: String, lines: List<String>, actions: NotificationCompat.Builder.() -> Unit) {
        notificationManager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(context.getString(R.string.tChatRoomMessage)).build())
        val style = NotificationCompat.InboxStyle()
        lines.forEach { style.addLine(it) }
        // lines must not be empty, since lines.last() supplies the collapsed text; both callers
        // cancel instead when nothing is unread. setOnlyAlertOnce keeps a repost of an already
        // showing notification silent.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify_registered)
            .setContentTitle(title)
            .setContentText(lines.last())
            .setStyle(style)
            .setOnlyAlertOnce(true)
        // Posting without the notification permission throws SecurityException. It is logged and
        // the post is skipped.
        try {
            notificationManager.notify(id, builder.apply(actions).build())
        } catch (e: SecurityException) {
            Log.w(TAG, "Notifications not allowed: $e")
        }
    }

    private companion object {
        const val TAG = "NotificationsHandler"
        const val CHANNEL_ID = "im_messages"
        /** Above the status notification's id 1; chat rooms take the ids from [ROOM_NOTIFICATION_IDS] on. */
        const val CONVERSATION_NOTIFICATION_IDS = 1000
        /**
         * Conversation ids (1000 plus the conversation id) stay below this range only for
         * conversation ids under 999,000.
         */
        const val ROOM_NOTIFICATION_IDS = 1_000_000

        fun conversationNotificationId(conversationId: Long) = CONVERSATION_NOTIFICATION_IDS + conversationId.toInt()
    }
}
