package com.lanvino.common.controller.notifications

/** What a posted notification is about. */
class NotificationParams {
    enum class ENotificationType { Ongoing }
}
