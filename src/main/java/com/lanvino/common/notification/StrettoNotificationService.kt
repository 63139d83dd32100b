package com.lanvino.common.notification

import com.lanvino.common.util.Log

/** Notifications from the Stretto provisioning server; started once after start-up. */
class StrettoNotificationService {
    private var started = false

    @Synchronized
    fun ensureServiceStarted() {
        if (started) return
        started = true
        Log.d("StrettoNotificationService", "Started.")
    }
}
