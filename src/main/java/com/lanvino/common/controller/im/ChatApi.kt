package com.lanvino.common.controller.im

import android.content.Context
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.followXmppChannels
import com.lanvino.common.controller.im.chatroom.ChatRoomController
import com.lanvino.common.controller.im.chatroom.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.im.Participant

/** What sending a one-on-one message gave: [Error.messageId] is the string resource of the reason. */
sealed class SendMessageResultOneOnOne {
    object Ok : SendMessageResultOneOnOne()
    data class Error(val messageId: Int) : SendMessageResultOneOnOne()
}

/** What sending into a chat room gave; a refused message names its reason by string resource. */
class SendMessageResultChatRoom(val isAbleToSent: Boolean, private val errorId: Int = 0) {
    fun getErrorMessage(context: Context): String = if (isAbleToSent) "" else context.getString(errorId)
}

/** The chats of the XMPP accounts: [xmppChatApi] hears each account's SDK chats while it is registered. */
class ChatApi(private val xmppChatApi: XmppChatApi, private val accounts: IAccounts, private val imData: ImData, val rooms: ChatRoomController) {
    init {
        accounts.followXmppChannels(::listen) { _, sdkAccount ->
            XmppApiChat.get(sdkAccount).removeHandler(xmppChatApi)
            xmppChatApi.clearCacheForAccount(sdkAccount)
        }
    }

    private fun listen(sdkAccount: XmppAccount) = XmppApiChat.get(sdkAccount).run {
        removeHandler(xmppChatApi)
        addHandler(xmppChatApi)
    }

    /** Sends [message] in the conversation through its registered XMPP account. */
    fun sendMessage(conversationId: Long, message: String): SendMessageResultOneOnOne {
        val conversation = imData.getConversationById(conversationId)
        val sdkAccount = accounts.accounts.filter { it.canPerformXmppOperations() }.mapNotNull { it.getSdkXmppAccount() }
            .firstOrNull { it.accountID == conversation?.accountId }
        return if (conversation != null && sdkAccount != null && xmppChatApi.sendMessage(Participant(conversation.remoteKey), sdkAccount, message))
            SendMessageResultOneOnOne.Ok
        else SendMessageResultOneOnOne.Error(R.string.tNoAccountActive)
    }

    /** The conversation with the remote party of [buddyKey] (a roster buddy's key), made if new. */
    fun getOrPutConversation(buddyKey: String): ImConversationData? = buddyKey.split('|').takeIf { it.size == 3 }
        ?.let { (_, accountUserAtDomain, remoteAddress) -> xmppChatApi.getOrPutConversation(accountUserAtDomain, remoteAddress) }

    /** Tells the remote party whether the user is typing in the conversation. */
    fun setComposing(conversationId: Long, isTyping: Boolean) {
        val conversation = imData.getConversationById(conversationId) ?: return
        val account = accounts.accounts.firstOrNull { it.getSdkXmppAccount()?.accountID == conversation.accountId } ?: return
        xmppChatApi.setComposingMessage(conversation, account, isTyping)
    }

    /** Sends the remote party a read receipt for each of [read], messages of the conversation. */
    fun notifyMessagesRead(conversationId: Long, read: List<InstantMessageData>) =
        read.forEach { xmppChatApi.notifyMessageRead(it.externalId, it.xmppThreadId.orEmpty(), conversationId) }

    /** Ends the SDK chat of the conversation; a later message starts a new one. */
    fun endConversation(conversationId: Long) {
        val conversation = imData.getConversationById(conversationId) ?: return
        val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey) ?: return
        accounts.accounts.mapNotNull { it.getSdkXmppAccount() }.filter { it.accountID == conversation.accountId }
            .forEach { xmppChatApi.endConversation(remoteAddress, it) }
    }

    /** Sends [message] to the room, which must be joined through a registered account. */
    fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResultChatRoom {
        val accountActive = accounts.accounts.any { it.canPerformXmppOperations() && AndroidUtils.getIdentifierFormatted(it) == chatRoom.accountId }
        if (chatRoom.state != ChatRoomState.Joined || !accountActive || !rooms.sendMessage(chatRoom, message)) return SendMessageResultChatRoom(false, R.string.tRoomNotAvailable)
        return SendMessageResultChatRoom(true)
    }

    /** Creates the room [name]; the account that creates it joins it. */
    fun createRoom(name: String) = rooms.createRoom(name)

    /** Joins the room at [address]. */
    fun joinRoom(address: String) = rooms.joinRoom(address)
}
