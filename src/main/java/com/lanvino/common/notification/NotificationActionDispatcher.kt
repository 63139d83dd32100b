/*
 * Routes notification actions by name. IntentCreator builds broadcast intents whose action is an
 * Action constant's name, addressed to the receiver class in RECEIVER. dispatchNotificationAction
 * maps a received intent's action back to that constant and passes the whole intent, extras
 * included, to the matching use case. The enum names therefore act as the shared contract between
 * building and dispatching, and both sides must use the same names.
 */
package com.lanvino.common.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lanvino.common.messagingandpresence.UseCaseOneOnOneConversationNotificationDismissed
import com.lanvino.common.messagingandpresence.UseCaseReplyToChatRoomFromNotification
import com.lanvino.common.messagingandpresence.UseCaseReplyToGroupChatFromNotification
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification
import com.lanvino.common.util.Log

/** Hands the intent of a notification action, broadcast to the app's NotificationActionReceiver, to the use case of its action. */
class NotificationActionDispatcher(
    private val replyToOneOnOne: UseCaseReplyToOneOnOneConversationFromNotification,
    private val replyToChatRoom: UseCaseReplyToChatRoomFromNotification,
    private val replyToGroupChat: UseCaseReplyToGroupChatFromNotification,
    private val oneOnOneDismissed: UseCaseOneOnOneConversationNotificationDismissed
) {
    enum class Action { ReplyToOneOnOneConversation, ReplyToChatRoom, ReplyToGroupChat, OneOnOneConversationDismissed }

    /** Intents for the receiver: the action's name as the intent's action, [extras] as its extras. */
    class IntentCreator(private val context: Context) {
        /**
         * setClassName makes the intent explicit, aimed at the named receiver within this app's
         * package.
         */
        fun createIntentForBroadcastReceiver(action: Action, extras: Bundle): Intent =
            Intent(action.name).setClassName(context, RECEIVER).putExtras(extras)
    }

    fun dispatchNotificationAction(intent: Intent) {
        // An action matching no constant, including a null action, yields null and is only logged.
        when (Action.entries.find { it.name == intent.action }) {
            Action.ReplyToOneOnOneConversation -> replyToOneOnOne.process(intent)
            Action.ReplyToChatRoom -> replyToChatRoom.process(intent)
            Action.ReplyToGroupChat -> replyToGroupChat.process(intent)
            Action.OneOnOneConversationDismissed -> oneOnOneDismissed.process(intent)
            null -> Log.w("NotificationActionDispatcher", "Unknown action: ${intent.action}")
        }
    }

    private companion object {
        const val RECEIVER = "com.lanvino.voip.receiver.NotificationActionReceiver"
    }
}
