package com.lanvino.common.sns

import com.lanvino.common.util.Log

/** The push notification service's HTTP side: which pushes carry content for the app. */
class SnsHttpApi {
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        Log.d(TAG, "Started.")
    }

    companion object {
        private const val TAG = "SnsHttpApi"

        /** A push with content for the app sets content-available to 1. */
        @JvmStatic
        fun isContentAvailable(data: Map<String, String>) = data["content-available"] == "1"
    }
}
