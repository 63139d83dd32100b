/*
 * Base for call-screen presenters. It reads the calls from the phone controller's calls API on
 * each access, and forwards each call end to the overridable onCallEnded between onCreate and
 * onDestroy. View ids whose properties changed collect in a shared ordered set, are taken out
 * together and reach the screen as one VIEW_PROPERTIES_UPDATED event. Collab status and photo
 * changes go out as their own events. Subclasses decide when to collect ids and when to flush
 * them.
 */
package com.lanvino.voip.ui.call.presenters

import android.app.Activity
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.call.screens.CallScreenAvatar

/** The calls a call screen shows; view ids whose properties changed reach the screen in [Events.VIEW_PROPERTIES_UPDATED]. */
abstract class AbstractCallPresenter : AbstractKotlinPresenter() {
    /**
     * VIEW_PROPERTIES_UPDATED carries a List<Int> of view ids, COLLAB_STATUS_CHANGED the current
     * CollabCallStatus, and PHOTO_UPDATED the CallInfo.
     */
    enum class Events : IPresenterEventTypeEnum { NOTIFICATION, VIEW_PROPERTIES_UPDATED, COLLAB_STATUS_CHANGED, PHOTO_UPDATED }

    enum class CollabCallStatus { IN_CALL, LOCKED, KICKED }

    /**
     * Starts as IN_CALL; subclasses change it and send it with
     * updateCollabStatusOverlayProperties.
     */
    protected var mCollabCallStatus = CollabCallStatus.IN_CALL
    protected var mScreenShareZoomActive = false
    /**
     * Insertion-ordered and free of duplicates; every access holds this set's own monitor.
     */
    private val updatedViews = linkedSetOf<Int>()

    /**
     * A getter, so each use asks the graph again instead of keeping a reference.
     */
    protected val callsApi: CallsApiImpl get() = BriaGraph.phoneCtrl.callsApi

    protected val mostImportantCall: CallInfo? get() = callsApi.mostImportantCall

    /**
     * The same call as mostImportantCall, whatever its state.
     */
    protected val activeCall: CallInfo? get() = callsApi.mostImportantCall

    /**
     * Null unless the most important call is ringing in; a ringing call that is not the most
     * important one is not returned.
     */
    protected val incomingCall: CallInfo?
        get() = callsApi.mostImportantCall?.takeIf { it.state == CallInfo.ECallState.INCOMING }

    /**
     * Registered in onCreate and removed in onDestroy, so onCallEnded runs only in between.
     */
    private val callEndListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) = this@AbstractCallPresenter.onCallEnded(endedCall, last)
    }

    override fun onCreate() {
        super.onCreate()
        callsApi.addListener(callEndListener)
    }

    override fun onDestroy() {
        callsApi.removeListener(callEndListener)
        super.onDestroy()
    }

    open fun onCallEnded(endedCall: CallInfo, last: Boolean) {}

    protected fun updateViewProperties(viewId: Int) = synchronized(updatedViews) { updatedViews.add(viewId) }

    protected fun fireAllViewPropertiesUpdated() {
        // Copies and clears under the lock, then fires outside it. For example, updates for 5, 3,
        // 5 give one event with [5, 3], and a flush with nothing pending still fires with an empty
        // list.
        val ids = synchronized(updatedViews) { updatedViews.toList().also { updatedViews.clear() } }
        firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, ids)
    }

    protected fun requestViewPropertiesUpdate(viewId: Int) {
        updateViewProperties(viewId)
        fireAllViewPropertiesUpdated()
    }

    protected fun updateCollabStatusOverlayProperties() = firePresenterEvent(Events.COLLAB_STATUS_CHANGED, mCollabCallStatus)

    protected fun updatePhoto(call: CallInfo) = firePresenterEvent(Events.PHOTO_UPDATED, call)

    /**
     * Uses the display name, or the remote user when that name is empty. With no call or a null
     * display name, the name is "". For example, display name "" and remote user "1001" give
     * "1001".
     */
    open fun getCallAvatar(activity: Activity, call: CallInfo?): CallScreenAvatar =
            CallScreenAvatar(call?.remoteDisplayName?.ifEmpty { call.remoteUser } ?: "")

    /** Records the active call through the phone. */
    protected fun startRecording() {
        // With no call this returns at once; the controller's result is only logged.
        val call = activeCall ?: return
        Log.d("AbstractCallPresenter", "Recording of ${call.callId}: ${BriaGraph.phoneCtrl.startCallRecording(call.callId)}")
    }

    open fun getScreenshareZoomActive(): Boolean = mScreenShareZoomActive
}
