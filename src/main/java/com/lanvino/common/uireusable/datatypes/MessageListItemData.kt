package com.lanvino.common.uireusable.datatypes

/** An item of a conversation's message list: its direction and the sender's jid. */
open class MessageListItemData(val isIncoming: Boolean, val jid: String?)
