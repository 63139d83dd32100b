package com.lanvino.common.push.fcm

/** A message that came by push and was read: [message] is its message id, [accountReceivedMessage] the user@domain of its account. */
data class MessageToMarkAsRead(val accountReceivedMessage: String, val message: String)
