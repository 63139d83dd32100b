package com.lanvino.common.controller.phone

import android.content.Intent
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/** Opens the call screen when the first call starts; started once the stack manager is up. The screen closes itself after the last call. */
class CallActivityStarter {
    private var started = false

    private val callsListener = object : CallsApiAdapter() {
        override fun onNewCall(newCall: CallInfo, first: Boolean) {
            if (first) open()
        }
    }

    /** Brings the call screen to the front, or opens it; [intent] is also the ringing notification's. */
    fun open() = BriaGraph.application.startActivity(intent)

    val intent: Intent get() = Intent().setClassName(BriaGraph.application, CALL_ACTIVITY)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        BriaGraph.phoneCtrl.callsApi.addListener(callsListener)
        Log.d("CallActivityStarter", "Started.")
    }

    private companion object {
        const val CALL_ACTIVITY = "com.lanvino.voip.ui.call.CallActivity"
    }
}
