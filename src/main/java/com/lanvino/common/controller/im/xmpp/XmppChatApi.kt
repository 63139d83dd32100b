/*
 * Connects the app's stored instant messages and conversations to an XMPP chat SDK. Outgoing calls
 * such as sendMessage, setComposingMessage, notifyMessageRead and endConversation find or create
 * an SDK chat and act on it, while the SDK handler callbacks update stored messages and
 * conversations, mostly on the injected executor. A shared list of XmppChatInfo entries ties each
 * SDK chat to its account, remote address and stored conversation; chats are added when started
 * locally or accepted from the remote side, and dropped when ended. Outgoing messages are first
 * stored under a temporary external id built from the SDK send handle, then rekeyed to the server
 * message id on send success, so that later delivery and read events can find them by that id.
 */
package com.lanvino.common.controller.im.xmpp

import android.text.TextUtils
import android.util.SparseArray
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.getStanzaFromMessageID
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.ImConversationDataBuilder
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData.InstantMessageDataBuilder
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.ChatEndedEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.IsComposingMessageEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageDeliveredEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageDisplayedEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.MessageReadEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewChatEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewMessageEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.SendMessageFailureEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.SendMessageSuccessEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.ValidateChatHandleResultEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Handles calling xmppchat class and storing/updating chat messages state.
 */
class XmppChatApi(
    private val executor: Executor,
    private val accounts: IAccounts,
    private val imData: ImData,
    private val buddies: Buddies,
    private val isComposingSource: IsComposingSource
) : XmppChatHandler {

    /**
     * Holds the conversationRemoved subscription made in init; destroy clears it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Copy-on-write list, so find and any calls from SDK callback threads and executor tasks
     * iterate a snapshot and do not throw while another thread adds or removes entries.
     */
    private val xmppChatInfos = CopyOnWriteArrayList<XmppChatInfo>()
    /**
     * Maps an SDK send handle to the server message id; written in onSendMessageSuccess and read
     * in onMessageDeliveryError to find the rekeyed row.
     */
    private val mTemporaryOutgoingIds = SparseArray<String>()
    /**
     * Read from the graph on each access rather than cached in a field.
     */
    private val settings: Settings
        get() = BriaGraph.settings
    /**
     * Builds the temporary external id from the send handle, e.g. handle 7 gives "PENDING-7";
     * sendMessage stores rows under it and the success and failure callbacks rebuild it from the
     * event handle, so both sides must produce the same string.
     */
    private fun getTemporaryId(handleId: Int): String {
        return String.format("%s-%s", EXTERNAL_ID_PREFIX, handleId)
    }

    init {
        // When a conversation is removed from the store, ends the first tracked SDK chat with the
        // same conversation id and stops tracking it.
        imData.conversationRemoved.subscribe({
            val xmppInfo = xmppChatInfos.find { chat -> chat.imConversationData.id == it.id }
            xmppInfo?.let {
                it.xmppChat.end()
                xmppChatInfos.remove(it)
            }
        }, {
            // Errors are only logged; under RxJava rules the subscription ends after onError, so
            // later removals would no longer end chats.
            Log.fail(TAG, it)
        }).addTo(disposables)
    }

    /**
     * Only disposes the subscription; tracked SDK chats are neither ended nor removed here.
     */
    fun destroy() {
        disposables.clear()
    }

    /**
     * Sends a typing indicator, starting an SDK chat for the conversation if none is tracked; it
     * returns silently when the account cannot do XMPP operations, has no SDK account, or the
     * remote key yields no IM address.
     */
    fun setComposingMessage(conversation: ImConversationData, account: Account, isTyping: Boolean) {
        if (account.canPerformXmppOperations().not()) {
            Log.d(TAG, "Account not registered.")
            return
        }
        val xmppAccount = account.getSdkXmppAccount()
        if (xmppAccount == null) {
            Log.d(TAG, "No SDK account.")
            return
        }
        // Looks the chat up by conversation id, whereas sendMessage looks it up by account and
        // remote address.
        var xmppChat = xmppChatInfos.find { xmppChatInfo ->
            xmppChatInfo.imConversationData.id == conversation.id
        }?.xmppChat
        if (xmppChat == null) {
            val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey)
            if (remoteAddress.isNullOrEmpty()) {
                Log.bug(TAG, "No im address for ${conversation.remoteKey}.")
                return
            }

            val xmppChatInfo = createSdkChatObjectAndStartChat(conversation, Jid.fromString(remoteAddress), xmppAccount)
            xmppChat = xmppChatInfo.xmppChat
        }
        // 15 seconds while typing, 0 to clear the indicator; the same value is passed for both
        // arguments.
        val seconds = if (isTyping) 15 else 0
        xmppChat.setComposingMessage(seconds, seconds)
    }

    /**
     * Send message to remote destination
     */
    fun sendMessage(participant: Participant, xmppAccount: XmppAccount, message: String?, externalId: String? = null, isMessageReadyToSend: Boolean = true): Boolean {
        // A null remote address or message returns false before anything is stored.
        return if (participant.getRemoteAddress() == null || message == null) {
            Log.d(TAG, "sendMessage: unable to send message")
            false
        } else {
            val accountUser = getAccountUserAtDomain(xmppAccount)
            // The conversation is found or created before branching, so every stored path below
            // has a conversation id to attach.
            val imConversationData: ImConversationData = getOrPutConversation(accountUser, participant.getRemoteAddress())
            val now = Date().time
            var instantMessageData: InstantMessageData? = null
            // A non-null externalId marks a retry of a previously stored message; if no row has
            // that id, the call is treated as a first send.
            if (externalId != null) {
                instantMessageData = imData.getMessageByExternalId(externalId)
            }
            Log.d(TAG,
                "sendMessage: Account connected [$isMessageReadyToSend] -" + " Sending message for the first time [" + (instantMessageData == null) + "]")
            // Three cases: ready to send (new or retried row), not ready with an existing row
            // (refused), not ready and new (stored with status 3 without sending).
            if (isMessageReadyToSend) {
                var xmppChat = xmppChatInfos.find { xmppChatInfo ->
                    xmppChatInfo.xmppAccount == xmppAccount && xmppChatInfo.remoteAddress == participant.getRemoteAddress()
                }?.xmppChat
                // No tracked chat for this account and remote address, so one is created and
                // started before sending.
                if (xmppChat == null) {
                    Log.d(TAG, "sendMessage: -> creating chat")
                    val xmppChatInfo = createSdkChatObjectAndStartChat(
                        imConversationData, Jid.fromString(participant.getRemoteAddress()), xmppAccount
                    )
                    xmppChat = xmppChatInfo.xmppChat
                }
                Log.d(TAG, "Sending message...")
                // The SDK returns an integer handle; the stored row is keyed by the temporary id
                // built from it until onSendMessageSuccess swaps in the server id.
                val handleId = xmppChat.sendMessage(message)
                val temporaryOutgoingExternalId = getTemporaryId(handleId)
                Log.d(TAG, "Temporary external id is $temporaryOutgoingExternalId")

                // First send creates a row with status 1; a retry reuses the existing row,
                // replacing its external id with the new temporary id so the callbacks for this
                // send can find it.
                if (instantMessageData == null) {
                    instantMessageData = InstantMessageDataBuilder()
                        .setMessage(message)
                        .setConversationId(imConversationData.id!!)
                        .setStatus(1)
                        .setTime(now)
                        .setModTime(now)
                        .setRemoteAddress(participant.getRemoteAddress())
                        .setExternalId(temporaryOutgoingExternalId)
                        .createInstantMessageData()
                    imData.addMessageBlocking(instantMessageData)
                } else {
                    instantMessageData.setExternalId(temporaryOutgoingExternalId)
                    instantMessageData.status = 1
                    instantMessageData.modTime = now
                    imData.updateMessageSynced(instantMessageData)
                }
            } else if (instantMessageData != null) {
                // A retry while not ready is refused and the stored row is left unchanged.
                Log.e(TAG, "sendMessage: error try to send message for a second time without internet connection")
                return false
            } else {
                // Offline first attempt: stored with status 3 and the current epoch milliseconds
                // as its external id, e.g. "1700000000123"; passing that id back later with
                // isMessageReadyToSend true takes the retry branch.
                instantMessageData = InstantMessageDataBuilder()
                    .setMessage(message)
                    .setConversationId(imConversationData.id!!)
                    .setStatus(3)
                    .setTime(now)
                    .setModTime(now)
                    .setRemoteAddress(participant.getRemoteAddress())
                    .setExternalId(now.toString())
                    .createInstantMessageData()
                imData.addMessageBlocking(instantMessageData)
            }
            // Every branch that reaches here has assigned instantMessageData, so the non-null
            // assertion holds.
            Log.d(TAG, "sendMessage: return id " + instantMessageData!!.externalId)
            true
        }
    }

    /**
     * Creates an SDK chat, adds the bare address as participant and records it before start(), so
     * the any checks in onNewChat and onNewMessage already see this chat as known and do not
     * accept it again.
     */
    private fun createSdkChatObjectAndStartChat(imConversationData: ImConversationData, remoteJid: Jid, xmppAccount: XmppAccount): XmppChatInfo {
        val xmppChat = XmppApiChat.get(xmppAccount).newChat()
        Log.d(TAG, "Created SDK XMPP chat " + xmppChat.handle() + " '" + remoteJid.userAtDomain + "'")
        xmppChat.addParticipant(remoteJid.userAtDomain)
        val remoteAddress = remoteJid.userAtDomain
        val xmppChatInfo = XmppChatInfo(xmppChat, remoteAddress, xmppAccount, imConversationData)
        xmppChatInfos.add(xmppChatInfo)
        Log.d(TAG, "Starting chat " + xmppChat.handle() + " '" + remoteJid.userAtDomain + "'")
        xmppChat.start()
        return xmppChatInfo
    }

    /**
     * Ends and stops tracking the first chat matching account and bare address; does nothing if
     * none is tracked.
     */
    fun endConversation(buddy: String, account: XmppAccount) {
        xmppChatInfos.find { xmppChatInfo ->
            xmppChatInfo.xmppAccount == account && xmppChatInfo.remoteAddress == buddy
        }?.let { xmppChatInfo ->
            xmppChatInfo.xmppChat.end()
            xmppChatInfos.remove(xmppChatInfo)
        }
    }

    /**
     * Notifies the other side that the message was read.
     *
     * @param externalID     The externalID of the message to be marked as read
     * @param threadID       The threadID tied to the externalID needed to mark as read
     * @param conversationId The conversationID associated to the message, used to get the proper xmppChat
     */
    fun notifyMessageRead(externalID: String, threadID: String, conversationId: Long) {
        // Only a tracked chat whose conversation is XMPP and has this id is used; no chat is
        // created here, so a read for an untracked conversation is only logged.
        val xmppChat = xmppChatInfos.find { xmppChatInfo ->
            xmppChatInfo.imConversationData.isXmpp && xmppChatInfo.imConversationData.id == conversationId
        }?.xmppChat

        if (xmppChat == null) {
            Log.w(TAG, "notifyMessageRead: No xmppChat found for threadID=" + threadID + " with conversationID=" + conversationId)
            return
        }
        Log.d(TAG, "notifyMessageRead: called notifyMessageRead2 with threadID=$threadID and externalID=$externalID")
        xmppChat.notifyMessageRead2(threadID, externalID)
    }

    /**
     * Handles a chat started by the remote side: ensures a stored conversation, then accepts and
     * tracks the chat unless it is already in the list.
     */
    override fun onNewChat(xmppChat: XmppChat, newChatEvent: NewChatEvent) {
        Log.d(TAG, "onNewChat handle: " + xmppChat.handle())
        executor.execute {
            val accountUser = getAccountUserAtDomain(xmppChat)
            val conversation = getOrPutConversation(accountUser, newChatEvent.getRemote())
            // Chats started locally are already tracked, so they are not accepted a second time.
            if (xmppChatInfos.any { xmppChatInfo ->
                    xmppChatInfo.xmppChat == xmppChat
                }.not()) {
                xmppChat.accept()
                xmppChatInfos.add(
                    XmppChatInfo(
                        xmppChat,
                        newChatEvent.getRemote(),
                        xmppChat.api.account,
                        conversation
                    )
                )
            }
        }
    }

    /**
     * Stops tracking the ended chat; the stored conversation and messages are left as they are.
     */
    override fun onChatEnded(xmppChat: XmppChat, chatEndedEvent: ChatEndedEvent) {
        Log.d(TAG, "ChatEnded " + chatEndedEvent.xmppChatHandle)
        executor.execute {
            val xmppChatInfo = xmppChatInfos.find { it.xmppChat == xmppChat }
            xmppChatInfo?.let {
                xmppChatInfos.remove(it)
            }
        }
    }

    /**
     * Stores an incoming message once, keyed by its message id, after making sure its conversation
     * exists and its chat is accepted and tracked.
     */
    override fun onNewMessage(xmppChat: XmppChat, newMessageEvent: NewMessageEvent) {
        executor.execute {
            // Event time is seconds plus a millisecond part, e.g. timestamp 1700000000 and
            // millisecond 250 give 1700000000250 ms.
            val instantMessageDataTimestamp = newMessageEvent.timestamp * 1000L + newMessageEvent.millisecond
            Log.d(TAG, "OnNewMessage:" + newMessageEvent.messageId + " time: " + instantMessageDataTimestamp)
            // The message id is the dedupe key, so an event without one is dropped.
            if (TextUtils.isEmpty(newMessageEvent.messageId)) {
                Log.bug(TAG, "Message id is empty!")
                return@execute
            }
            // A row with this external id means the message was stored before, e.g. on a
            // redelivered event, so nothing is inserted.
            val message = imData.getMessageByExternalId(newMessageEvent.messageId)
            if (message != null) {
                Log.d(TAG, "OnNewMessage: message already stored to db! Skipping insert.")
                return@execute
            }
            val accountUser = getAccountUserAtDomain(xmppChat)
            val conversationData = getOrPutConversation(accountUser, newMessageEvent.getFrom())
            // A message can arrive on a chat not yet tracked; it is accepted and tracked here the
            // same way as in onNewChat.
            if (xmppChatInfos.any { it.xmppChat == xmppChat }.not()) {
                xmppChat.accept()
                xmppChatInfos.add(
                    XmppChatInfo(
                        xmppChat,
                        newMessageEvent.getFrom(),
                        xmppChat.getApi().account,
                        conversationData
                    )
                )
            }
            // Stored with status 10, sent time from the event and delivered time set to the local
            // clock at receipt.
            val imMessage = InstantMessageDataBuilder()
                    .setConversationId(conversationData.id!!)
                    .setRemoteAddress(newMessageEvent.from)
                    .setStatus(10)
                    .setMessage(newMessageEvent.getMessageContent())
                    .setExternalId(newMessageEvent.messageId)
                    .setTime(instantMessageDataTimestamp)
                    .setModTime(instantMessageDataTimestamp)
                    .setTimeDelivered(Date().time)
                    .setXmppThreadId(newMessageEvent.getThreadId())
                    .createInstantMessageData()
            // The SDK derives the unique id from the message id and thread id;
            // onSendMessageSuccess does the same for outgoing rows.
            imMessage.uniqueID = xmppChat.GetRemoteSyncUniqueID2(newMessageEvent.messageId, newMessageEvent.getThreadId())
            Log.d(TAG, "Incoming message: " + getObfuscatedText(imMessage) + " extId: " + imMessage.getExternalId())
            imData.addMessageBlocking(imMessage)
        }
    }

    /**
     * Runs on the callback thread without the executor; events for untracked chats are ignored.
     */
    override fun onIsComposingMessage(xmppChat: XmppChat, isComposingMessageEvent: IsComposingMessageEvent) {
        Log.d(TAG, "onComposing")
        xmppChatInfos.find { it.xmppChat == xmppChat }?.let {
            // Composing is reported as true only when the event state equals 2; any other state
            // reports false.
            val state = isComposingMessageEvent.getState() == 2
            isComposingSource.setIsComposing(ConversationId.OneOnOneId(it.imConversationData.id!!), state)
        }
    }

    override fun onSendMessageSuccess(xmppChat: XmppChat, event: SendMessageSuccessEvent) {
        Log.d(TAG,
            "onSendMessageSuccess: messageId=" + event.getMessageId() + " handleId=" + event.getMessage()
        )
        executor.execute {
            // Records handle to server id so a later delivery error carrying only the handle can
            // find the rekeyed row.
            mTemporaryOutgoingIds.put(event.getMessage(), event.getMessageId())
            val messageID = event.getMessageId()
            val temporaryOutgoingId = getTemporaryId(event.getMessage())
            val imessage = imData.getMessageByExternalId(temporaryOutgoingId)
            // Finds the row by the temporary id from sendMessage and rekeys it to the server id
            // with status 2, thread id and unique id; if no row has that id nothing changes.
            if (imessage != null) {
                imessage.status = 2
                imessage.externalId = messageID
                imessage.xmppThreadId = event.getThreadId()
                imessage.uniqueID = xmppChat.GetRemoteSyncUniqueID2(messageID, event.getThreadId())
                imData.updateMessageSyncedSynchronously(imessage)
                Log.d(TAG, "onSendMessageSuccess: message is updated to OUTGOING_SENT state")
            }
        }
    }

    override fun onSendMessageFailure(xmppChat: XmppChat, sendMessageFailureEvent: SendMessageFailureEvent) {
        Log.d(TAG, "onSendMessageFailure: " + sendMessageFailureEvent.getMessage())
        // The row keeps its temporary id and is set to status 3; sendMessage can retry it when
        // given that id as externalId.
        executor.execute {
            val imessage = imData.getMessageByExternalId(getTemporaryId(sendMessageFailureEvent.getMessage()))
            if (imessage != null) {
                imessage.status = 3
                imData.updateMessageSynced(imessage)
            }
        }
    }

    override fun onMessageDelivered(xmppChat: XmppChat, event: MessageDeliveredEvent) {
        // The read-receipt setting is checked on the callback thread; when off, delivery events
        // change nothing.
        if (settings.getBool(ESetting.FeatureReadReceipts).not()) {
            return
        }
        Log.d(TAG, "onMessageDelivered: messageId=" + event.getMessageId() + " handleId=" + event.getMessage())
        executor.execute {
            // Looks up by server message id, which matches only after onSendMessageSuccess has
            // rekeyed the row.
            val imessage = imData.getMessageByExternalId(event.getMessageId())
            if (imessage != null) {
                imessage.status = 4
                imessage.timeDelivered = event.getTimestamp() * 1000L + event.getMillisecond()
                imData.updateMessageSyncedSynchronously(imessage)
                Log.d(TAG, "onMessageDelivered: message is updated to OUTGOING_DELIVERED state")
            }
        }
    }

    override fun onMessageDeliveryError(xmppChat: XmppChat, messageDeliveryErrorEvent: MessageDeliveryErrorEvent) {
        Log.e(TAG, "onMessageDeliveryError: " + messageDeliveryErrorEvent.getMessageDeliveryStatus())
        executor.execute {
            // An unknown handle ends the task; otherwise the row stored under the mapped server id
            // gets status 5.
            val id: String = mTemporaryOutgoingIds.get(messageDeliveryErrorEvent.getMessage())
                ?: return@execute
            val imessage = imData.getMessageByExternalId(id)
            if (imessage != null) {
                Log.e(TAG, "onMessageDeliveryError: " + getObfuscatedText(imessage) + " extId: " + imessage.externalId)
                imessage.status = 5
                imData.updateMessageSynced(imessage)
            }
        }
    }

    /**
     * Only logged; message state is not changed for displayed events.
     */
    override fun onMessageDisplayed(xmppChat: XmppChat, messageDisplayedEvent: MessageDisplayedEvent) {
        Log.d(TAG, "onMessageDisplayed: ")
    }

    override fun onMessageRead(xmppChat: XmppChat, event: MessageReadEvent) {
        if (settings.getBool(ESetting.FeatureReadReceipts).not()) {
            return
        }
        Log.d(TAG, "onMessageRead: messageId=" + event.getMessageId())
        // Also gated by the read-receipt setting; the event id is converted with
        // getStanzaFromMessageID before lookup, and a null id ends the task.
        executor.execute {
            val id = event.getMessageId() ?: return@execute
            val stanzaId = getStanzaFromMessageID(id)
            val imessage = imData.getMessageByExternalId(stanzaId)
            if (imessage != null) {
                imessage.status = 6
                imessage.timeSeen = event.getTimestamp() * 1000L + event.getMillisecond()
                // If no delivery time was stored and the read is not a delayed delivery, the seen
                // time also serves as the delivered time.
                if (imessage.timeDelivered == 0L && event.isDelayedDelivery == false) imessage.timeDelivered = imessage.timeSeen
                imData.updateMessageSyncedSynchronously(imessage)
                Log.d(TAG, "onMessageRead: message is updated to OUTGOING_SEEN state")
            }
        }
    }

    /**
     * This callback and the ones below up to onError only log; no stored state or tracked chat
     * changes.
     */
    override fun onNotifyMessageDeliveredSuccess(
        xmppChat: XmppChat,
        notifyMessageDeliveredSuccessEvent: NotifyMessageDeliveredSuccessEvent
    ) {
        Log.d(TAG, "onNotifyMessageDeliveredSuccess: ")
    }

    override fun onNotifyMessageDisplayedSuccess(
        xmppChat: XmppChat,
        notifyMessageDisplayedSuccessEvent: NotifyMessageDisplayedSuccessEvent
    ) {
        Log.d(TAG, "onNotifyMessageDisplayedSuccess: ")
    }

    override fun onValidateChatHandleResult(xmppChat: XmppChat, validateChatHandleResultEvent: ValidateChatHandleResultEvent) {
        Log.d(TAG, "onValidateChatHandleResult: ")
    }

    override fun onError(xmppChat: XmppChat, errorEvent: XmppChatEvents.ErrorEvent) {
        Log.e(TAG, "onError: " + errorEvent.getErrorText())
    }

    /**
     * Returns the XMPP conversation keyed by the buddy key for this account and bare address,
     * creating it with the buddy's display name (empty if no buddy) or undeleting it if it was
     * marked deleted.
     */
    fun getOrPutConversation(accountUserAtDomain: String, bareJid: String): ImConversationData {
        val newBuddyKey: String = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountUserAtDomain, bareJid)
        var imConversationData: ImConversationData? = imData.getConversationByRemoteKeyAndType(
            newBuddyKey, ChatType.XMPP.getTypeId()
        )
        if (imConversationData == null) {
            val buddy: Buddy? = buddies.getBuddyByNewKey(newBuddyKey)
            imConversationData = ImConversationDataBuilder()
                    .setAccountId(accountUserAtDomain)
                    .setDisplayName(buddy?.formattedNames?.nameForDisplay ?: "")
                    .setModTime(Date().time)
                    .setType(ChatType.XMPP.getTypeId())
                    .setParticipants(newBuddyKey)
                    .setRemoteKey(newBuddyKey)
                    .createImConversationData()
            imData.addConversationBlocking(imConversationData)
        } else {
            if (imConversationData.isDeleted()) {
                imConversationData.isDeleted = false
                // A deleted conversation is revived in place rather than replaced, so its id and
                // messages are kept.
                imData.updateConversation(imConversationData)
            }
        }
        return imConversationData
    }

    /**
     * Drops local tracking for every chat of the account; the SDK chats are not ended here.
     */
    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        xmppChatInfos.removeAll(xmppChatInfos.filter { xmppChatInfo ->
            xmppChatInfo.xmppAccount == xmppAccount
        })
    }

    companion object {
        private const val TAG = "XmppChatApi"
        /**
         * Prefix for the temporary external ids built by getTemporaryId.
         */
        private const val EXTERNAL_ID_PREFIX = "PENDING"
    }
}

/**
 * Both overloads return the SDK account id, which getOrPutConversation uses as the account part of
 * the buddy key and as the conversation's account id.
 */
private fun getAccountUserAtDomain(xmppAccount: XmppAccount): String {
    return xmppAccount.accountID
}

private fun getAccountUserAtDomain(xmppChat: XmppChat): String {
    return xmppChat.getApi().account.accountID
}
