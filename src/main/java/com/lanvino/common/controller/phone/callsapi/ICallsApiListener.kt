/*
 * Callbacks for changes to the app's calls. SystemTelecomFramework's calls listener uses onNewCall
 * to offer incoming calls to the system, and onCallUpdated and onCallEnded to drive their
 * connections.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** Hears the calls change. */
interface ICallsApiListener {
    fun onNewCall(newCall: CallInfo, first: Boolean)
    fun onCallEnded(endedCall: CallInfo, last: Boolean)
    fun onActiveCallChanged(newActiveCall: CallInfo)
    fun onCallUpdated(call: CallInfo)
    fun onCallIdUpdated(oldCallId: Int, newCallId: Int)
    fun onOutputChanged(output: EPhoneAudioOutput)
    fun onCallRecordingStartRequested()
    fun onCallRecordingStatusChanged()
}
