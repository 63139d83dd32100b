package com.lanvino.common.controller.im

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.util.im.Participant

/** What sending a one-on-one message gave: [Error.messageId] is the string resource of the reason. */
sealed class SendMessageResultOneOnOne {
    object Ok : SendMessageResultOneOnOne()
    data class Error(val messageId: Int) : SendMessageResultOneOnOne()
}

/** The chats of the XMPP accounts: [xmppChatApi] hears each account's SDK chats while it is registered. */
class ChatApi(private val xmppChatApi: XmppChatApi, private val accounts: IAccounts, private val imData: ImData) {
    init {
        accounts.attachStateObserver(object : IAccountsStateObserver {
            override fun onStateChanged(account: Account, state: ERegistrationState) {}

            override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
                val sdkAccount = account.getSdkXmppAccount()
                if (channel.channel != ERegistrationChannel.Xmpp || sdkAccount == null) return
                when (state.state) {
                    ERegistrationState.Registered -> listen(sdkAccount)
                    ERegistrationState.Unregistered -> {
                        XmppApiChat.get(sdkAccount).removeHandler(xmppChatApi)
                        xmppChatApi.clearCacheForAccount(sdkAccount)
                    }
                    else -> {}
                }
            }
        })
        accounts.accounts.filter { it.canPerformXmppOperations() }.forEach { listen(it.getSdkXmppAccount()) }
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
}
