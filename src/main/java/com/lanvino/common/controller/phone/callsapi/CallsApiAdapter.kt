/*
 * Listeners of CallsApiImpl can extend this and override only the events they need.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** An [ICallsApiListener] that hears nothing until a member is overridden. */
open class CallsApiAdapter : ICallsApiListener {
    /**
     * first is true when this call is the only one in progress.
     */
    override fun onNewCall(newCall: CallInfo, first: Boolean) {}
    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {}
    override fun onActiveCallChanged(newActiveCall: CallInfo) {}
    override fun onCallUpdated(call: CallInfo) {}
    override fun onCallIdUpdated(oldCallId: Int, newCallId: Int) {}
    override fun onOutputChanged(output: EPhoneAudioOutput) {}
    override fun onCallRecordingStartRequested() {}
    override fun onCallRecordingStatusChanged() {}
}
