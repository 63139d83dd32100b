package com.lanvino.common.controller.phone

import com.lanvino.common.controller.phone.callsapi.CallsApiImpl

import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log

/** The phone: its calls go through the SDK phone once the stack manager is up. */
class PhoneController {
    val callsApi = CallsApiImpl()

    fun onStartCtrl() = Log.d(TAG, "onStartCtrl")

    /** No setting turns call recording on. */
    fun callRecordingEnabled() = false

    fun onReadyCtrl() = Log.d(TAG, "onReadyCtrl")

    fun onStackManagerInitialized(stackManager: SipStackManager) = Log.d(TAG, "Stack manager of phone ${stackManager.sipPhone.handle()}")

    private val calls = mutableListOf<CallData>()

    val callListCopy: List<CallData> get() = synchronized(calls) { calls.toList() }

    fun getCall(callId: Int): CallData? = synchronized(calls) { calls.firstOrNull { it.callId == callId } }

    private companion object {
        const val TAG = "PhoneController"
    }
}
