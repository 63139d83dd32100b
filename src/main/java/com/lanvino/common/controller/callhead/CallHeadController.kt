package com.lanvino.common.controller.callhead

import com.lanvino.common.util.Log

/** The floating call heads shown over other apps during calls. */
class CallHeadController {
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        Log.d("CallHeadController", "Started.")
    }

    fun showCallHeads() = Log.d("CallHeadController", "Shown.")

    fun hideCallHeads() = Log.d("CallHeadController", "Hidden.")
}
