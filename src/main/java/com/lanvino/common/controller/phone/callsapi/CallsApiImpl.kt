package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.modules.BriaGraph

/** The calls in progress; the listeners hear of each new call, each change and each end on the caller's thread. */
class CallsApiImpl {
    private val calls = mutableListOf<CallInfo>()
    private val listeners = mutableListOf<ICallsApiListener>()

    /** The call the user deals with first: the newest one; none while no call is in progress. */
    val mostImportantCall: CallInfo? get() = synchronized(calls) { calls.lastOrNull() }

    fun getCall(callId: Int): CallInfo? = synchronized(calls) { calls.firstOrNull { it.callId == callId } }

    fun addCall(call: CallInfo) {
        val first = synchronized(calls) { calls.add(call); calls.size == 1 }
        tell { it.onNewCall(call, first) }
    }

    fun updateCall(call: CallInfo) = tell { it.onCallUpdated(call) }

    fun endCall(call: CallInfo) {
        val last = synchronized(calls) { calls.remove(call); calls.isEmpty() }
        tell { it.onCallEnded(call, last) }
    }

    /** Asks the call screen to start recording the active call. */
    fun requestCallRecordingStart() = tell { it.onCallRecordingStartRequested() }

    fun addListener(listener: ICallsApiListener) = synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: ICallsApiListener) = synchronized(listeners) { listeners.remove(listener) }

    private fun tell(event: (ICallsApiListener) -> Unit) = synchronized(listeners) { listeners.toList() }.forEach(event)

    /** Stops the ringtone; the calls ringing in can still be answered. */
    fun silenceRingtone() = BriaGraph.incomingCallNotification.silence()
}
