/*
 * Handles an inline reply typed into a group chat notification. process takes the reply from the
 * RemoteInput results and the room and notification ids from the intent extras, then send
 * validates the text. Blank text or text longer than 1000 characters is refused with a toast, an
 * immediate cancel and a rebuild of the group chat notifications. Valid text schedules a cancel
 * one second later and is sent on the IM executor. IntentCreator stores the ids under the same
 * keys process reads.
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

class UseCaseReplyToGroupChatFromNotification(
    private val toaster: () -> Toaster,
    private val context: Context,
    private val getString: (Int) -> String,
    private val imExecutor: Executor,
    private val chatRepo: ChatRepoImpl,
    private val notificationManagerCompat: NotificationManagerCompat,
    private val recreateGroupChatNotifications: () -> Unit,
    private val chatApi: ChatApi
) {
    fun process(intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val messageText = remoteInput?.getCharSequence(IntentCreator.REMOTE_INPUT_KEY)

        // An empty reply ends here with only a log, while whitespace-only text continues and is
        // refused in send.
        if (messageText == null || messageText.isEmpty()) {
            Log.w("UseCaseReplyToGroupChatFromNotification", "No message text.")
            return
        }

        val chatRoomIdLong = intent.getLongExtra(CHAT_ROOM_ID_KEY, -1)

        // -1 is the default from getLongExtra, so it stands for a chat room id the intent does not
        // carry.
        if (chatRoomIdLong == -1L) {
            Log.bug("UseCaseReplyToGroupChatFromNotification", "No chat room id.")
            return
        }

        val notificationId = intent.getIntExtra(NOTIFICATION_ID_KEY, -1)

        if (notificationId == -1) {
            Log.bug("UseCaseReplyToGroupChatFromNotification", "No notification id.")
            return
        }

        send(ConversationId.ChatRoomId(chatRoomIdLong), notificationId, messageText.toString())
    }

    private fun send(chatRoomId: ConversationId.ChatRoomId, notificationId: Int, messageText: String) {
        // Because of trim(), a reply made only of spaces or newlines counts as empty and is
        // rejected.
        if (messageText.trim().isEmpty()) {
            toaster().toastLongWhenInBackgroundOrForeground(getString(R.string.tCannotSendEmptyMessage))
            notificationManagerCompat.cancel(notificationId)
            recreateGroupChatNotifications()
            return
        }
        // The untrimmed length is compared in UTF-16 chars, so exactly 1000 is accepted and 1001
        // is refused.
        if (messageText.length > 1000) {
            toaster().toastLongWhenInBackgroundOrForeground(getString(R.string.tMaximumLengthOfMessageReached))
            Log.d("UseCaseReplyToGroupChatFromNotification", "Canceling notification $notificationId")
            notificationManagerCompat.cancel(notificationId)
            recreateGroupChatNotifications()
            return
        }

        // Cancel the notification after 1 second.
        ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1)) {
            notificationManagerCompat.cancel(notificationId)
        }

        // The repository read and the send run on the IM executor, so their outcome is not ordered
        // against the one-second cancel.
        imExecutor.execute {
            val chatRoom = chatRepo.getChatRoom(chatRoomId.id)

            // With no stored room the task just logs; no toast is shown and the notifications are
            // not rebuilt.
            if (chatRoom == null) {
                Log.w("UseCaseReplyToGroupChatFromNotification", "Chat room not found for ${chatRoomId.id}")
                return@execute
            }

            val textMessage = chatApi.sendMessage(chatRoom, messageText)

            // A successful send marks the room read; otherwise the error is logged, toasted and
            // the group chat notifications are rebuilt.
            if (textMessage.isAbleToSent) {
                Log.d("UseCaseReplyToGroupChatFromNotification", "Message sent.")
                chatRepo.markReadChatRoom(chatRoom.id)
            } else {
                Log.w("UseCaseReplyToGroupChatFromNotification", "Unable to send message: ${textMessage.getErrorMessage(context)}")
                toaster().toastLongWhenInBackgroundOrForeground(textMessage.getErrorMessage(context))
                recreateGroupChatNotifications()
            }
        }
    }

    class IntentCreator(
        private val notificationActionDispatcherIntent: NotificationActionDispatcher.IntentCreator
    ) {
        /**
         * The notification id rides along so that process can cancel the notification the reply
         * came from.
         */
        fun createBroadcastIntent(chatRoomId: ConversationId.ChatRoomId, notificationId: Int): Intent {
            return notificationActionDispatcherIntent.createIntentForBroadcastReceiver(
                NotificationActionDispatcher.Action.ReplyToGroupChat,
                Bundle().apply {
                    putLong(CHAT_ROOM_ID_KEY, chatRoomId.id)
                    putInt(NOTIFICATION_ID_KEY, notificationId)
                }
            )
        }

        companion object {
            /**
             * process reads the typed reply under this key, so the notification's RemoteInput has
             * to be created with it.
             */
            const val REMOTE_INPUT_KEY = "REMOTE_INPUT_KEY"
        }
    }

    companion object {
        private const val CHAT_ROOM_ID_KEY = "CHAT_ROOM_ID"
        private const val NOTIFICATION_ID_KEY = "NOTIFICATION_ID"
    }
}
