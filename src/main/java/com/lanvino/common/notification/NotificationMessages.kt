package com.lanvino.common.notification

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

object NotificationMessages {
    /** A notification line for each message, a message stored twice (same external id) once; status 10 is incoming. */
    @JvmStatic
    fun mapInstantMessagesDataWithUniqueData(messages: List<InstantMessageData>): List<MessageNotificationData> =
        messages.distinctBy { it.externalId }.map { MessageNotificationData(it.conversationId, it.status == 10, it.message) }
}
