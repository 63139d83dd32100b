package com.lanvino.common.sns

/** A push from the notification service: its event goes to the command handler. */
class UseCaseHandleSnsPushMessage(private val snsCommandHandler: SnsCommandHandler) {
    fun handle(data: Map<String, String>) {
        snsCommandHandler.handleNotification(data["eventType"].orEmpty(), data["eventData"].orEmpty())
    }
}
