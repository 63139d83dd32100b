/*
 * Tracks messages delivered through FCM push that must be marked as read, and hands each one to
 * ImData once its receiving account is active. The pending list lives in a StateFlow.
 * addNewMessageToRead adds entries, and entries are removed only when ImData's
 * fcmPushChannelEvents emits MessageMarkedAsRead. Both collectors are launched in the app scope
 * when the object is first accessed. The second collector reruns whenever the account list or the
 * pending list changes.
 */
package com.lanvino.common.push.fcm

import android.util.Log

import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ELoggingLevel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Utils

import io.reactivex.rxkotlin.combineLatest

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx2.asFlowable

private const val TAG = "FCMMarkAsReadHelper"

object FCMMarkAsReadHelper {
    // Internal state of current received pushed messages to be marked as read.
    private val _state = MutableStateFlow<List<MessageToMarkAsRead>>(emptyList())
    private val imData = BriaGraph.getImData()
    private val accountsFlowable = BriaGraph.getAccountsFlowable()
    private val appScope = BriaGraph.getAppScope()
    private val mAppContext = BriaGraph.getApplication()
    /**
     * Evaluated once at object initialization, so later changes to the logging level setting have
     * no effect.
     */
    private val maxLogging: Boolean = BriaGraph.getSettings().
    getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java).equals(ELoggingLevel.Verbose)
            || Utils.Build.isDebug(mAppContext)
    init {
        appScope.launch {
            imData.fcmPushChannelEvents.collect { pushReceiverEvent ->
                if (pushReceiverEvent is ImData.ImDataEventForFcmPush.MessageMarkedAsRead) {
                    if (maxLogging) {
                        Log.d(TAG, "received event from imData that message has been received trough regular XMPP channel, message: ${pushReceiverEvent.messageToMarkAsRead}")
                    }
                    removeMessageFromList(pushReceiverEvent.messageToMarkAsRead)
                }
            }
        }
        appScope.launch {
            // combineLatest emits a pair on every change of either source, and
            // distinctUntilChanged drops pairs equal to the previous one. An entry stays in the
            // list until its removal event, so a later emission can hand the same message to
            // ImData again.
            accountsFlowable.flowable.combineLatest(_state.asFlowable())
                .distinctUntilChanged()
                .forEach { (accountList, messagesToRead) ->
                    for (account in accountList.accounts) {
                    if (!messagesToRead.isEmpty()) {
                        // An account matches when its formatted identifier equals
                        // accountReceivedMessage. Only the first matching entry per account is
                        // handled in each emission.
                        val readMessage = messagesToRead.firstOrNull { messageToMarkAsRead -> messageToMarkAsRead.accountReceivedMessage == AndroidUtils.getIdentifierFormatted(account) }
                        readMessage?.let {
                            if (!account.isActive && account.isInBackground){
                                // wake up the account via forceForeground
                                account.forceForeground()
                                if (maxLogging) {
                                    Log.d(TAG, "account receiving message found: ${AndroidUtils.getIdentifierFormatted(account)}, " +
                                            "waking up started ")
                                }
                            }
                            // Checked after forceForeground, so an account that does not become
                            // active at once is skipped here and waits for a later emission of the
                            // combined stream.
                            if (account.isActive) {
                                if (maxLogging) {
                                    Log.d(TAG, "adding message to ImData in order to be intercepted and marked as read, message: ${it.message}")
                                }
                                imData.addMessageReceivedTroughFcmPushAndMarkedAsRead(it)
                            }
                        }
                    }
                }
            }
        }
    }

    fun addNewMessageToRead(messageToMarkAsRead: MessageToMarkAsRead) {
        if (maxLogging) {
            Log.d(TAG, "addNewMessageToRead, message: $messageToMarkAsRead")
        }
        // update retries the lambda until its compare-and-set succeeds, so concurrent adds and
        // removals are not lost.
        _state.update { messagesToRead ->
            if (!messagesToRead.contains(messageToMarkAsRead)) messagesToRead.plus(messageToMarkAsRead) else messagesToRead }
    }

    private fun removeMessageFromList(messageToMarkAsRead: MessageToMarkAsRead) {
        if (maxLogging) {
            Log.d(TAG, "removeMessageFromList, message: $messageToMarkAsRead")
        }
        // minus drops the first equal entry; removing a message that is not in the list leaves it
        // unchanged.
        _state.update { messagesToRead -> messagesToRead.minus(messageToMarkAsRead) }
    }
}
