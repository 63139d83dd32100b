/*
 * Handles the inline reply typed into a one-on-one chat notification. IntentCreator packs the
 * conversation id and notification id into a broadcast intent, and process reads them back along
 * with the RemoteInput text. In the background with a push-registered matching account, process
 * stores the reply in fields, attaches an accounts state observer and forces the account to the
 * foreground, and the observer sends once that account can perform XMPP operations. Otherwise
 * process sends at once. send validates the text, posts the message on the IM executor, rebuilds
 * the notification on success and detaches the observer.
 */
package com.lanvino.common.messagingandpresence

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.SendMessageResultOneOnOne
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.notification.MessageNotificationData
import com.lanvino.common.notification.NotificationActionDispatcher
import com.lanvino.common.notification.NotificationMessages
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

import java.util.concurrent.Executor

import org.threeten.bp.Duration

private const val TAG = "UseCaseReplyToOneOnOneConversationFromNotification"
/**
 * Replies longer than this many characters, for example one of 1001 characters, are refused in
 * send and their notification is cancelled.
 */
private const val MAX_CHAR = 1000
/**
 * process reads the received intent's extras under this key, so it must match the key
 * createBroadcastIntent writes into the bundle.
 */
private const val KEY_CHAT_ROOM_OR_CONVERSATION_ID: String = "CONVERSATION_ID"
private const val KEY_NOTIFICATION_ID: String = "NOTIFICATION_ID"

/**
 * Holds one pending reply at a time in mutable fields, so a second process call before a deferred
 * send fires overwrites the first reply's text and ids.
 */
class UseCaseReplyToOneOnOneConversationFromNotification(
    private val toaster: () -> Toaster,
    private val getString: (Int) -> String,
    private val context: Context,
    private val imExecutor: Executor,
    private val imData: ImData,
    private val notificationManagerCompat: NotificationManagerCompat,
    private val recreateOneOnOneNotifications: (List<MessageNotificationData>, Long) -> Unit,
    private val chatApi: ChatApi,
    accounts: IAccounts
) {

    class IntentCreator(
        private val notificationActionDispatcherIntent: NotificationActionDispatcher.IntentCreator
    ) {

        /**
         * Only the two ids go into the bundle; the reply text itself arrives through RemoteInput
         * under REMOTE_INPUT_KEY.
         */
        fun createBroadcastIntent(
                chatRoomId: ConversationId.OneOnOneId, notificationId: Int): Intent =
                notificationActionDispatcherIntent.createIntentForBroadcastReceiver(
                        NotificationActionDispatcher.Action.ReplyToOneOnOneConversation,
                        Bundle().apply {
                            putLong(KEY_CHAT_ROOM_OR_CONVERSATION_ID, chatRoomId.id)
                            putInt(KEY_NOTIFICATION_ID, notificationId)
                        })

        companion object {

            // process looks up the typed reply under this key, so the notification's RemoteInput
            // must be built with the same key.
            const val REMOTE_INPUT_KEY = "REMOTE_INPUT_KEY"
        }
    }

    /**
     * The account matched in process for the conversation; the observer sends only for this
     * account, and send clears it.
     */
    var xmppAccount: Account? = null

    private var messageText: CharSequence? = null
    /**
     * -1 means unset, the same default process uses when an extra is missing.
     */
    private var notificationId: Int = -1

    private var conversationId: Long = -1

    val mAccounts: IAccounts = accounts

    fun process(intent: Intent) {
        // A missing results bundle or key leaves messageText null, which the next check rejects
        // just like empty text.
        messageText = RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence(IntentCreator.REMOTE_INPUT_KEY)
        if (messageText.isNullOrEmpty()) {
            Log.w(TAG, "No message text.")
            return
        }
        conversationId =
                intent.getLongExtra(KEY_CHAT_ROOM_OR_CONVERSATION_ID,
                        -1)
        if (conversationId == -1L) {
            Log.bug(TAG, "No conversation id.")
            return
        }
        notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, -1)
        if (notificationId == -1) {
            Log.bug(TAG, "No notification id.")
            return
        }

        // Deferral needs both conditions. In the foreground, or when no matching account is
        // push-registered (including no match at all, which makes pushEnabled false), the reply is
        // sent immediately.
        val inBackground = BriaGraph.backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background
        val conversationById = imData.getConversationById(conversationId)
        val conversationAccountId = conversationById?.accountId
        val accounts = BriaGraph.accounts.accounts
        // Account identifiers look like "<type>|<user>|<domain>:<rest>"; compare their "<user>@<domain>" part
        this.xmppAccount = accounts.firstOrNull { xmppAccount ->
            xmppAccount.identifier.substringAfter("|").replace("|","@").
            substringBefore((":")) == conversationAccountId
        }
        val pushEnabled = xmppAccount?.isPushRegistered ?: false

        if (inBackground && pushEnabled) {
            // Sending is deferred until the account is able to perform XMPP operations
            mAccounts.attachStateObserver(mAccountsStateObserver)
            xmppAccount?.forceForeground()
        } else {
            send(ConversationId.OneOnOneId(conversationId),
                    notificationId,
                    messageText.toString()
            )
        }
    }

    private fun send(conversationId: ConversationId.OneOnOneId, notificationId: Int, messageText: String) {
        // Whitespace-only text such as "  " is refused with a toast, and its notification is
        // cancelled without sending.
        if (messageText.trim().isEmpty()) {
            toaster().toastLongWhenInBackgroundOrForeground(getString(R.string.tCannotSendEmptyMessage))
            notificationManagerCompat.cancel(notificationId)
            return
        }
        else if (messageText.length > MAX_CHAR) {
            toaster().toastLongWhenInBackgroundOrForeground(getString(R.string.tMaximumLengthOfMessageReached))
            Log.d(TAG, "Canceling notification ${notificationId}")

            notificationManagerCompat.cancel(notificationId)
            return
        }

        ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1)) {
        }

        // The send runs on the IM executor, so this method returns before the result is known, and
        // the observer is detached below without waiting for it.
        imExecutor.execute {
            val result = chatApi.sendMessage(conversationId.id, messageText)
            val errorString = when (result) {
                SendMessageResultOneOnOne.Ok -> {
                    val list = NotificationMessages.mapInstantMessagesDataWithUniqueData(BriaGraph.imData.
                    getUnreadMessagesForConversation(conversationId.id)).toMutableList()

                    // The sent reply is appended after the conversation's unread messages, so the
                    // rebuilt notification lists it last; only after that are the messages marked
                    // read.
                    list.add(MessageNotificationData(conversationId.id, false,messageText))
                    recreateOneOnOneNotifications(list, conversationId.id)
                    imData.markMessagesRead(conversationId.id)
                    null
                }
                is SendMessageResultOneOnOne.Error -> getString(result.messageId)
            }
            if (errorString != null) {
                Log.w(TAG, "Unable to send message: $errorString")
                toaster().toastLongWhenInBackgroundOrForeground(errorString)
            }
        }
        // This runs on the calling thread right after queueing, for immediate and deferred sends
        // alike, so later channel changes do not resend the same reply.
        mAccounts.detachStateObserver(mAccountsStateObserver)
        xmppAccount = null
    }

    private val mAccountsStateObserver = object : IAccountsStateObserver {

        // Registration state changes are only logged; sending waits on the channel state changes
        // handled below.
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            Log.e(TAG, "onStateChanged: ${account}. $state")
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            // All three checks must pass. A change for another account, or for this account before
            // it can perform XMPP operations, is ignored, and the reply stays pending.
            if (account.type == EAccountType.Xmpp &&
                    account == xmppAccount && xmppAccount?.canPerformXmppOperations() ?: false) {
                send(ConversationId.OneOnOneId(conversationId), notificationId, messageText.toString())
            }
        }

    }
}
