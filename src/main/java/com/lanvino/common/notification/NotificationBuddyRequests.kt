package com.lanvino.common.notification

/** Notifies the user of XMPP buddy requests once tracking has started. */
class NotificationBuddyRequests {
    @Volatile
    var isTracking = false
        private set

    fun trackBuddyRequests() {
        isTracking = true
    }
}
