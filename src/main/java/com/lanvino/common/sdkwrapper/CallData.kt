package com.lanvino.common.sdkwrapper

import com.lanvino.common.observers.ECallStates

/** One call of the phone. Timestamps are in ms; -1 (handover) or 0 (call) means not yet. */
class CallData(val callId: Int, var callState: ECallStates) {
    enum class ECallType { Generic }

    /** A call's move to another network: started, answered by the other side, media flowing again. */
    class HandoverData {
        var startTimestamp = -1L
        var responseReceivedTimestamp = -1L
        var mediaReceivedTimestamp = -1L
        var receivedMediaPackets = -1L
        var networkSwitchType = ""
        var handoverType = "re-invite"

        fun clear() {
            startTimestamp = -1L
            responseReceivedTimestamp = -1L
            mediaReceivedTimestamp = -1L
            receivedMediaPackets = -1L
            networkSwitchType = ""
            handoverType = "re-invite"
        }

        fun inProgress() = startTimestamp != -1L
        fun responseReceived() = responseReceivedTimestamp != -1L
        fun waitingForMedia() = receivedMediaPackets != -1L
        fun finishedSuccessful() = mediaReceivedTimestamp != -1L
    }

    val handoverData = HandoverData()
    var onHold = false
    var isAboutToBeHeld = false
    var remoteHold = false
    var isVccsCall = false
    var inConference = false
    /** The SIP account of a call that came by push, -1 for other calls. */
    var pushCallSipAccountId = -1
    /** 0 outgoing, 1 incoming. */
    var direction = 0
    var callAnswerTimestamp = 0L
    var callDisconnectTimestamp = 0L
}
