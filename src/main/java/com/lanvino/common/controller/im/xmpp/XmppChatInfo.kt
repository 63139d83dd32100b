package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** An SDK chat that XmppChatApi tracks: its peer's bare address, its account and the stored conversation. */
class XmppChatInfo(val xmppChat: XmppChat, val remoteAddress: String, val xmppAccount: XmppAccount, val imConversationData: ImConversationData)
