/*
 * Measures how calls recover when the device switches networks and reports each outcome through
 * FirebaseEventsExecutor. A network-change subscription stamps every active call's handoverData
 * with a start time and a switch label. onCallStateChange, or a call id change, then records when
 * the call is confirmed again and starts polling call statistics once a second. The first rise in
 * received audio packets counts as success, and a disconnect before that is reported as a failure.
 * All handover state lives on each CallData's handoverData, so the class itself keeps only the
 * last network type.
 */
package com.lanvino.common.analytics

import android.os.Handler
import android.os.Looper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.ICallManagerObserver
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Conversation
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class TrackCallHandover {
    /**
     * Last non-NONE network type seen, used as the "from" side of the next switch label.
     */
    var networkType = BriaGraph.networkStateReceiver.activeNetworkEvent.networkType
    var networkDisposable: Disposable

    private val callManagerObserver: ICallManagerObserver
    private val mHandler: Handler
    private val mUpdateCallStatsRunnable: Runnable

    init {
        networkDisposable = BriaGraph.networkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.fail(TAG, it) },
                onComplete = {},
                onNext = { event : NetworkStateReceiver.NetworkEvent ->
                    if (event.networkType !== NetworkStateReceiver.ENetworkType.NONE) {
                        // NETWORK CHANGED
                        val activeCalls = activeCalls
                        if (activeCalls.size > 0) {
                            val currentNetworkType = networkType
                            Log.d(TAG, "Call handover $currentNetworkType -> ${event.networkType}")
                            val handoverTimestamp = System.currentTimeMillis()

                            for (callData in activeCalls) {
                                Log.d(TAG, "Handover started for call: ${callData.callId}")
                                // Clearing first throws away any unfinished handover for this
                                // call, so a second switch restarts its timing.
                                callData.handoverData.clear()
                                callData.handoverData.startTimestamp = handoverTimestamp
                                callData.handoverData.networkSwitchType = "${currentNetworkType.name} to ${event.networkType.name}"
                            }
                        }
                        // This is updated even when there are no active calls, so the next label
                        // starts from the newest network.
                        networkType = event.networkType
                    } else {
                        // NO NETWORK
                        Log.d(TAG, "No network.")
                    }
                }
            )

        callManagerObserver = object : ICallManagerObserver {
            override fun onCallStatisticsUpdated(callId: Int, stats: Conversation.ConversationStatistics?) {
                val callData = BriaGraph.phoneCtrl.getCall(callId)
                // Statistics are ignored unless the call's handover is in progress and its
                // response time has been recorded.
                if (callData != null && callData.handoverData.inProgress() && callData.handoverData.responseReceived()) {
                    var audioStats: Conversation.ConversationStatistics.AudioStatistics? = null
                    // The first audio channel whose nano field is non-null supplies the packet
                    // counts.
                    for (chan in stats!!.audioChannelsList) {
                        if (chan.nano != null) {
                            audioStats = chan
                            break
                        }
                    }

                    if (audioStats != null) {
                        // Until waitingForMedia() holds, an update only stores packetsReceived as
                        // the baseline. After that, a higher count counts as success: with a
                        // baseline of 120 and a next poll of 135, the media timestamp is set, the
                        // event is sent and the data is cleared.
                        if (callData.handoverData.waitingForMedia()) {
                            val packetsCount = audioStats.streamDataCounters.packetsReceived
                            if (packetsCount > callData.handoverData.receivedMediaPackets) {
                                Log.d(TAG, "Received media packets number has increased, handover is successful for call: ${callData.callId}")
                                callData.handoverData.mediaReceivedTimestamp = System.currentTimeMillis()
                                FirebaseEventsExecutor.sendCallHandoverTrack(callData, BriaGraph.application)
                                // The event is sent before clear(), while the handover fields set
                                // above are still on the call.
                                callData.handoverData.clear()
                            }
                        } else {
                            Log.d(TAG, "Got initial received media packets number for call: ${callData.callId}")
                            callData.handoverData.receivedMediaPackets = audioStats.streamDataCounters.packetsReceived
                        }
                    }
                }
            }

            // The call is looked up by its new id. If it is already confirmed, its response time
            // is recorded here and polling starts, the same steps onCallStateChange takes on
            // confirmation.
            override fun onCallIdChanged(oldCallId: Int, newCallId: Int) {
                Log.d(TAG, "Star-code handover: $oldCallId > $newCallId")
                val callData = BriaGraph.phoneCtrl.getCall(newCallId)
                if (callData != null) {
                    callData.handoverData.handoverType = "star-code"
                    if (callData.callState === ECallStates.STATE_CONFIRMED && !callData.handoverData.responseReceived()) {
                        Log.d(TAG, "Star-code handover, call is in confirmed state so response is received for call: ${callData.callId}")
                        callData.handoverData.responseReceivedTimestamp = System.currentTimeMillis()
                        updateCallStats()
                    }
                }
            }

            override fun onCallListChanged(callId: Int, changeType: ICallManagerObserver.ECallListChangeType) {}
            override fun onMediaStatusUpdated(callId: Int, mediaType: ICallManagerObserver.EMediaType) {}
        }

        mHandler = Handler(Looper.getMainLooper())

        mUpdateCallStatsRunnable = Runnable { updateCallStats() }
    }

    fun ensureStarted() {

    }

    /**
     * Only calls with a handover in progress are handled. A disconnect before success reports the
     * handover as failed. The first confirmed state records the response time and starts
     * statistics polling.
     */
    fun onCallStateChange(callData: CallData) {
        if (callData.handoverData.inProgress()) {
            val callState = callData.callState
            if (callState === ECallStates.STATE_DISCONNECTED) {
                if (!callData.handoverData.finishedSuccessful()) {
                    Log.d(TAG, "Handover failed for call: ${callData.callId}")
                    FirebaseEventsExecutor.sendCallHandoverTrack(callData, BriaGraph.application)
                    callData.handoverData.clear()
                }
            } else if (callState === ECallStates.STATE_CONFIRMED && !callData.handoverData.responseReceived()) {
                Log.d(TAG, "Handover response received for call: ${callData.callId}")
                callData.handoverData.responseReceivedTimestamp = System.currentTimeMillis()
                updateCallStats()
            }
        }
    }

    /**
     * blockingFirst waits for the stack instance. While any call qualifies, this attaches the
     * observer, requests statistics for each qualifying call and reposts itself after 1000 ms.
     * Once no call qualifies, it cancels the pending post and detaches the observer, which ends
     * the loop.
     */
    private fun updateCallStats() {
        val sipStack = SipStackManagerInstanceObservable.getObservable().blockingFirst()
        val calls = callsRequiringCallStatsUpdate
        if (calls.size > 0) {
            sipStack.callManager.attachWeakObserver(callManagerObserver)
            // Request stats for all calls. Stats data should be delivered on the
            // CallStatsUpdated callback.
            for (call in calls) {
                sipStack.callManager.updateCallStatistics(call.callId)
            }
            mHandler.postDelayed(mUpdateCallStatsRunnable, 1000)
        } else {
            mHandler.removeCallbacks(mUpdateCallStatsRunnable)
            sipStack.callManager.detachObserver(callManagerObserver)
        }
    }

    /**
     * Only calls that are not held, not about to be held, not held remotely and not disconnected
     * get a handover started.
     */
    private val activeCalls: ArrayList<CallData>
        private get() {
            val list = ArrayList<CallData>()
            for (callData in BriaGraph.phoneCtrl.callListCopy) {
                if (callData != null && !callData.onHold && !callData.isAboutToBeHeld && !callData.remoteHold && callData.callState
                    !== ECallStates.STATE_DISCONNECTED
                ) {
                    list.add(callData)
                }
            }
            return list
        }

    /**
     * A call qualifies while its handover is in progress and has a response, its
     * mediaReceivedTimestamp is still -1 and it is not disconnected.
     */
    private val callsRequiringCallStatsUpdate: ArrayList<CallData>
        private get() {
            val list = ArrayList<CallData>()
            for (callData in BriaGraph.phoneCtrl.callListCopy) {
                if (callData != null && callData.handoverData.inProgress() && callData.handoverData.responseReceived() &&
                    callData.handoverData.mediaReceivedTimestamp == -1L && callData.callState
                    !== ECallStates.STATE_DISCONNECTED
                ) {
                    list.add(callData)
                }
            }
            return list
        }

    companion object {
        private const val TAG = "TrackCallHandover"
    }
}
