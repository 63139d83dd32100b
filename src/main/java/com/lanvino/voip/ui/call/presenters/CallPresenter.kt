/*
 * Presenter of the call screen. It listens to the calls API for new and updated calls and turns
 * each of them, and each ended call, into CALL_CHANGED, or into LAST_CALL_ENDED when the ended
 * call is flagged last. Answer, reject and end act on the most important call by its id and do
 * nothing when there is none.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/** The call screen's presenter: the call it shows and what the user does with it; the screen closes once the last call has ended. */
class CallPresenter : AbstractCallCoordinatorPresenter() {
    enum class Events : IPresenterEventTypeEnum { CALL_CHANGED, LAST_CALL_ENDED }

    /**
     * Added in onCreate after the base class's listener and removed in onDestroy before it.
     */
    private val callsListener = object : CallsApiAdapter() {
        override fun onNewCall(newCall: CallInfo, first: Boolean) = firePresenterEvent(Events.CALL_CHANGED)
        override fun onCallUpdated(call: CallInfo) = firePresenterEvent(Events.CALL_CHANGED)
    }

    override fun onCreate() {
        super.onCreate()
        callsApi.addListener(callsListener)
    }

    override fun onDestroy() {
        callsApi.removeListener(callsListener)
        super.onDestroy()
    }

    /**
     * When last is true the screen closes; otherwise it only redraws.
     */
    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        super.onCallEnded(endedCall, last)
        firePresenterEvent(if (last) Events.LAST_CALL_ENDED else Events.CALL_CHANGED)
    }

    val call: CallInfo? get() = mostImportantCall

    val cameraPermitted: Boolean get() = BriaGraph.videoController.cameraPermitted

    fun answer() = call?.let { BriaGraph.phoneCtrl.answer(it.callId) }

    fun reject() = call?.let { BriaGraph.phoneCtrl.reject(it.callId) }

    fun end() = call?.let { BriaGraph.phoneCtrl.hangUp(it.callId) }
}
