/*
 * Function object that passes the notifications to cancel and the optional self handle, unchanged,
 * to the graph's notifications handler.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.MessageNotificationData

internal object BriaGraphReplyForceNotifications : (List<MessageNotificationData>, Long?) -> Unit {
    override fun invoke(notificationsToCancel: List<MessageNotificationData>, selfHandle: Long?) {
        BriaGraph.notificationsHandler.forceIMtNotifications(notificationsToCancel, selfHandle)
}
}
