/*
 * Handles an inline reply typed into a chat room notification. process reads the reply from the
 * RemoteInput results and the room and notification ids from the extras, then send checks the
 * text. Blank text or text over 1000 characters gets a toast, an immediate cancel of the
 * notification and a rebuild of the chat room notifications. Otherwise the notification is
 * cancelled after one second, and the message is sent on the IM executor. IntentCreator writes the
 * ids under the keys process reads.
 */
package com.lanvino.common.messagingandpresence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.lanvino.common.R
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.notification.NotificationActionDispatcher
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import org.threeten.bp.Duration
import java.util.concurrent.Executor

class UseCaseReplyToChatRoomFromNotification(
    private val toaster: () -> Toaster,
    private val getString: (Int) -> String,
    private val context: Context,
    private val imExecutor: Executor,
    private val chatRepo: ChatRepoImpl,
    private val notificationManagerCompat: NotificationManagerCompat,
    private val recreateChatRoomNotifications: () -> Unit,
    private val chatApi: ChatApi
) {
    fun process(intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val messageText = remoteInput?.getCharSequence(IntentCreator.REMOTE_INPUT_KEY)

        // Empty text stops here with only a log, while text of only spaces passes on and is
        // refused in send with a toast.
        if (messageText == null || messageText.isEmpty()) {
            Log.w("UseCaseReplyToChatRoomFromNotification", "No message text.")
            return
        }

        val chatRoomIdLong = intent.getLongExtra(CHAT_ROOM_ID_KEY, -1)

        if (chatRoomIdLong == -1L) {
            Log.bug("UseCaseReplyToChatRoomFromNotification", "No chat room id.")
            return
        }

        val notificationId = intent.getIntExtra(NOTIFICATION_ID_KEY, -1)

        // getIntExtra returns -1 when the extra is absent, so a reply without a notification id
        // goes no further.
        if (notificationId == -1) {
            Log.bug("UseCaseReplyToChatRoomFromNotification", "No notification id.")
            return
        }

        send(ConversationId.ChatRoomId(chatRoomIdLong), notificationId, messageText.toString())
    }

    private fun send(chatRoomId: ConversationId.ChatRoomId, notificationId: Int, messageText: String) {
        // trim() strips surrounding whitespace, so a reply of three spaces counts as empty.
        if (messageText.trim().isEmpty()) {
            toaster().toastLongWhenInBackgroundOrForeground(getString(R.string.tCannotSendEmptyMessage))
            notificationManagerCompat.cancel(notificationId)
            recreateChatRoomNotifications()
            return
        }
        // The limit is checked on the untrimmed text in UTF-16 chars, so 1001 characters counting
        // spaces is refused and 1000 passes.
        if (messageText.length > 1000) {
            toaster().toastLongWhenInBackgroundOrForeground(getString(R.string.tMaximumLengthOfMessageReached))
            Log.d("UseCaseReplyToChatRoomFromNotification", "Canceling notification $notificationId")
            notificationManagerCompat.cancel(notificationId)
            recreateChatRoomNotifications()
            return
        }

        // Cancel the notification after 1 second.
        ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1)) {
            notificationManagerCompat.cancel(notificationId)
        }

        // The lookup and the send run off the caller's thread and may finish before or after the
        // delayed cancel.
        imExecutor.execute {
            val chatRoom = chatRepo.getChatRoom(chatRoomId.id)

            // A missing room only logs, and nothing is rebuilt, though the scheduled task still
            // cancels the notification.
            if (chatRoom == null) {
                Log.w("UseCaseReplyToChatRoomFromNotification", "Chat room not found for ${chatRoomId.id}")
                return@execute
            }

            val textMessage = chatApi.sendMessage(chatRoom, messageText)

            // On success the room is marked read; on failure the error text is toasted and the
            // notifications are rebuilt, as in the rejection paths.
            if (textMessage.isAbleToSent) {
                Log.d("UseCaseReplyToChatRoomFromNotification", "Message sent.")
                chatRepo.markReadChatRoom(chatRoom.id)
            } else {
                Log.w("UseCaseReplyToChatRoomFromNotification", "Unable to send message: ${textMessage.getErrorMessage(context)}")
                toaster().toastLongWhenInBackgroundOrForeground(textMessage.getErrorMessage(context))
                recreateChatRoomNotifications()
            }
        }
    }

    class IntentCreator(
        private val notificationActionDispatcherIntent: NotificationActionDispatcher.IntentCreator
    ) {
        fun createBroadcastIntent(chatRoomId: ConversationId.ChatRoomId, notificationId: Int): Intent {
            return notificationActionDispatcherIntent.createIntentForBroadcastReceiver(
                    NotificationActionDispatcher.Action.ReplyToChatRoom,
                    Bundle().apply {
                        putLong(CHAT_ROOM_ID_KEY, chatRoomId.id)
                        putInt(NOTIFICATION_ID_KEY, notificationId)
                    }
                )
        }

        companion object {
            /**
             * The notification's RemoteInput must be built with this key, since process looks up
             * the reply text under it.
             */
            const val REMOTE_INPUT_KEY = "REMOTE_INPUT_KEY"
        }
    }

    companion object {
        private const val CHAT_ROOM_ID_KEY = "CHAT_ROOM_ID"
        private const val NOTIFICATION_ID_KEY = "NOTIFICATION_ID"
    }
}
