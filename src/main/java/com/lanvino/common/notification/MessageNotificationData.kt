package com.lanvino.common.notification

/** One chat message in a notification; [incoming] is false for the user's own. */
data class MessageNotificationData(val conversationId: Long, val incoming: Boolean, val message: String)
