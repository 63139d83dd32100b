package com.lanvino.common.controller.phone

import com.lanvino.common.util.Log

/** Opens the call screen for calls; started once the stack manager is up. */
class CallActivityStarter {
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        Log.d("CallActivityStarter", "Started.")
    }
}
