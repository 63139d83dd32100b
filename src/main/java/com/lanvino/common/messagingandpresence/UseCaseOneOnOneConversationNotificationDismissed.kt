/*
 * Handles a dismissed one-on-one conversation notification by marking that conversation as swiped
 * in local storage. IntentCreator puts the conversation id into the broadcast under the private
 * key that process reads back, so both sides depend on CONVERSATION_ID_KEY. process checks the id
 * on the calling thread and queues the storage write on the IM executor.
 */
package com.lanvino.common.messagingandpresence

import android.content.Intent
import android.os.Bundle
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.notification.NotificationActionDispatcher
import com.lanvino.common.util.Log
import java.util.concurrent.ExecutorService

class UseCaseOneOnOneConversationNotificationDismissed(
    private val imExecutor: ExecutorService,
    private val imLocalStorage: ImLocalStorage
) {

    fun process(intent: Intent) {
        val conversationId = intent.getLongExtra(CONVERSATION_ID_KEY, -1)

        // The -1 default passed to getLongExtra marks a missing extra, so such an intent is logged
        // as a bug and storage is left untouched.
        if (conversationId == -1L) {
            Log.bug("UseCaseOneOnOneConversationNotificationDismissed", "No conversation id.")
            return
        }

        Log.d("UseCaseOneOnOneConversationNotificationDismissed", "Incoming conversationId to mark swiped: $conversationId.")

        // The write is queued, so process returns before the conversation is marked.
        imExecutor.execute {
            imLocalStorage.markConversationSwiped(conversationId)
        }
    }

    class IntentCreator(
        private val notificationActionDispatcherIntent: NotificationActionDispatcher.IntentCreator
    ) {
        fun createBroadcastIntent(conversationId: ConversationId.OneOnOneId): Intent {
            return notificationActionDispatcherIntent.createIntentForBroadcastReceiver(
                NotificationActionDispatcher.Action.OneOnOneConversationDismissed,
                Bundle().apply { putLong(CONVERSATION_ID_KEY, conversationId.id) }
            )
        }

    }

    companion object {
        private const val CONVERSATION_ID_KEY = "CONVERSATION_ID"
    }
}
