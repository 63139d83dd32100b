package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.accounts.core.Account

/** A call in progress, by its SDK handle. */
data class CallInfo(val callId: Int) {
    enum class ECallState { OUTGOING, INCOMING, CONNECTED, HELD }

    var state = ECallState.OUTGOING
    /** 1 incoming, 0 outgoing. */
    var direction = 0
    var statusCode = 0
    var statusText = ""
    var callTimeStr = ""
    var isCanceled = false
    var isSuppressedLog = false
    var isDispositionVM = false
    var remoteDisplayName = ""
    var remoteUser = ""
    var account: Account? = null
    /** When the call was placed or came in, in ms. */
    val startTime = System.currentTimeMillis()
}
