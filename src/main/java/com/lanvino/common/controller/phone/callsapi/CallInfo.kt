package com.lanvino.common.controller.phone.callsapi

/** A call in progress, by its SDK handle. */
data class CallInfo(val callId: Int)
