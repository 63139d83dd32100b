package com.lanvino.common.controller.phone

import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log

/** The phone: its calls go through the SDK phone once the stack manager is up. */
class PhoneController {
    fun onStartCtrl() = Log.d(TAG, "onStartCtrl")

    /** No setting turns call recording on. */
    fun callRecordingEnabled() = false

    fun onReadyCtrl() = Log.d(TAG, "onReadyCtrl")

    fun onStackManagerInitialized(stackManager: SipStackManager) = Log.d(TAG, "Stack manager of phone ${stackManager.sipPhone.handle()}")

    private companion object {
        const val TAG = "PhoneController"
    }
}
