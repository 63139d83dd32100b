/*
 * Keeps the ids of showing notifications, grouped by type, in one shared map. Adding is
 * synchronized, and because each type holds a set, an id added twice is kept once.
 */
package com.lanvino.common.notification

import com.lanvino.common.controller.notifications.NotificationParams

/** The app's notifications that are showing, by type. */
object NotificationHelper {
    private val active = mutableMapOf<NotificationParams.ENotificationType, MutableSet<Int>>()

    @JvmStatic
    @Synchronized
    fun addToActiveMap(type: NotificationParams.ENotificationType, notificationId: Int) {
        active.getOrPut(type) { mutableSetOf() }.add(notificationId)
    }

}
