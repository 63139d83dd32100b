package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.util.Log

/** The calls in progress. */
class CallsApiImpl {
    private val calls = mutableListOf<CallInfo>()
    private val listeners = mutableListOf<ICallsApiListener>()

    /** The call the user deals with first: the newest one; none while no call is in progress. */
    val mostImportantCall: CallInfo? get() = synchronized(calls) { calls.lastOrNull() }

    fun addCall(call: CallInfo) = synchronized(calls) { calls.add(call) }

    fun addListener(listener: ICallsApiListener) = synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: ICallsApiListener) = synchronized(listeners) { listeners.remove(listener) }

    /** No ringtone plays in this build: the request is logged. */
    fun silenceRingtone() = Log.d("CallsApiImpl", "Silence ringtone of ${mostImportantCall?.callId}")
}
