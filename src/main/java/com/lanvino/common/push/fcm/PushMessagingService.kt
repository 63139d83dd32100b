package com.lanvino.common.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.push.PushMessageHelper

/**
 * Receives the push messages and tokens: a message goes to [PushMessageHelper.consume]; an IM push of the project
 * (event "im", its "messageId" and the "account" user@domain it came to) goes to [FCMMarkAsReadHelper], which wakes
 * its account; a new token is kept as the push token (GcmRegistrationId), which the XMPP push channels register.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        BriaGraph.onboardingModule   // listens to the pushes it wipes or refreshes on, also when this push starts the app
        PushMessageHelper.consume(message, this)
        val data = message.data
        if (data["event"] == IM_EVENT && message.from == BriaGraph.settings.getStr(ESetting.PushGcmProjectId)) {
            FCMMarkAsReadHelper.addNewMessageToRead(MessageToMarkAsRead(data["account"].orEmpty(), data["messageId"].orEmpty()))
        }
    }

    override fun onNewToken(token: String) = PushMessageHelper.savePushToken(this, token)

    private companion object {
        const val IM_EVENT = "im"
    }
}
