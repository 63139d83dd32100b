package com.lanvino.common.feature

import com.lanvino.common.util.Log

/** A workaround started once after start-up. */
class Brace15128Fix {
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        Log.d("Brace15128Fix", "Started.")
    }
}
