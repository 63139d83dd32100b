package com.lanvino.common.controller.phone.callsapi

/** The calls in progress. */
class CallsApiImpl {
    private val calls = mutableListOf<CallInfo>()

    /** The call the user deals with first: the newest one; none while no call is in progress. */
    val mostImportantCall: CallInfo? get() = synchronized(calls) { calls.lastOrNull() }

    fun addCall(call: CallInfo) = synchronized(calls) { calls.add(call) }
}
