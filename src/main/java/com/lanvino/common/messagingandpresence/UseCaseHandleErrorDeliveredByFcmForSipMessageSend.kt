package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.im.ImData
import com.lanvino.common.util.Log

/** A push telling that a SIP message could not be delivered: the message is marked as not delivered. */
class UseCaseHandleErrorDeliveredByFcmForSipMessageSend(private val imData: ImData) {
    fun handle(data: Map<String, String>) {
        val message = data["messageId"]?.let { imData.getMessageByExternalId(it) }
            ?: return Log.bug(TAG, "No message for ${data["messageId"]}.")
        message.status = 5
        imData.updateMessageSynced(message)
    }

    private companion object {
        const val TAG = "UseCaseHandleErrorDeliveredByFcmForSipMessageSend"
    }
}
