package com.lanvino.common.notification

/** The state behind the app's notifications; notifies once started. */
class NotificationVM {
    @Volatile
    var isNotifying = false
        private set

    fun startNotifying() {
        isNotifying = true
    }
}
