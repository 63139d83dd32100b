/*
 * Adds call coordination on top of the shared call presenter. It wires calls-API, collaboration
 * and coordinated-event listeners into the presenter lifecycle and turns their callbacks into
 * presenter events or view refreshes. The calls-API listener lives from onCreate to onDestroy,
 * while the collaboration observer and the coordinated-event listener follow
 * onSubscribe/onUnsubscribe, so they act only while a view is subscribed. When a call ends,
 * handleCallEnd turns the SIP status into a title, builds error and caller text, and fires a
 * NOTIFICATION event unless the end counts as routine. Camera permission answers go to the video
 * controller, and the local-video views are then refreshed.
 */
package com.lanvino.voip.ui.call.presenters

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.sip.SipResponseCode
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.BriaSipError
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.screens.CallScreenAvatar

abstract class AbstractCallCoordinatorPresenter : AbstractCallPresenter(), CoordinatedEventListener {

    /**
     * Each controller below is read from the graph on every access rather than stored, so the
     * presenter keeps no reference of its own.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val callHeads: CallHeadController
        get() = BriaGraph.callHeads

    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController

    private val videoController: VideoController
        get() = BriaGraph.videoController

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    private val mNetworkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver

    private val device: Device
        get() = BriaGraph.device

    /**
     * Only the recording-start callback acts; every other callback in this listener is empty.
     */
    private val mCallsApiListener = object : ICallsApiListener {
        override fun onNewCall(newCall: CallInfo, first: Boolean) {}

        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {}

        override fun onActiveCallChanged(newActiveCall: CallInfo) {}

        override fun onCallUpdated(call: CallInfo) {}

        override fun onCallIdUpdated(oldCallId: Int, newCallId: Int) {}

        override fun onOutputChanged(output: EPhoneAudioOutput) {}

        override fun onCallRecordingStartRequested() {
            Log.d("Call recording start requested!")
            startRecording()
        }

        override fun onCallRecordingStatusChanged() {}
    }

    override fun onCreate() {
        super.onCreate()
        // At creation, an overlay that must stay up gets its status back: KICKED if this
        // participant was removed, otherwise LOCKED.
        if (collaborationController.shouldKeepCollabOverlayScreen()) {
            mCollabCallStatus =
                    if (collaborationController.isParticipantKicked) CollabCallStatus.KICKED else CollabCallStatus.LOCKED
        }
        // Registered here and removed in onDestroy, so recording requests reach the presenter even
        // while no view is subscribed.
        callsApi.addListener(mCallsApiListener)
    }

    private val mCollabObserver: ICollaborationObserver = object : CollabObserverAdapter() {
        override fun OnCollabSubscribeFail(error: String) {
            // A failed collaboration subscription unmutes the microphone before the view is told,
            // with the error text as event data.
            phoneCtrl.setMicrophoneMute(false)
            firePresenterEvent(Events.COLLAB_SUBSCRIBE_FAILED, error)
        }

        override fun onCollabCallError(error: BriaError) {
            firePresenterEvent(Events.COLLAB_CALL_ERROR, error.description)
        }

        override fun onScreenshareStarted(url: String) {
            // A new screenshare always starts unzoomed, and the zoom switch image is refreshed to
            // show that reset state.
            mScreenShareZoomActive2 = false
            requestViewPropertiesUpdate(R.id.video_screen_screenshare_zoom_switch_image)
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Subscribing makes this presenter the coordinated-event listener and attaches the
        // collaboration observer weakly; onUnsubscribe undoes both, so PIN and collaboration
        // events reach only a subscribed view.
        BriaGraph.coordinatedEventAggregatorListenerSide
                .setCoordinatedEventListener(this)
        collaborationController.observable.attachWeakObserver(mCollabObserver)
        // Refreshes the photo for the most important call, if there is one, so a newly subscribed
        // view shows a current avatar.
        mostImportantCall?.let {
            updatePhoto(it)
        }
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        BriaGraph.coordinatedEventAggregatorListenerSide
                .removeCoordinatedEventListener(this)
        collaborationController.observable.detachObserver(mCollabObserver)
    }

    override fun onDestroy() {
        // The listener is removed before the parent's teardown, the reverse of its registration
        // after super.onCreate.
        callsApi.removeListener(mCallsApiListener)
        super.onDestroy()
    }

    override fun onCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?) {
        Log.v("Received event $eventType. Data: $eventData")
        // Only the collaboration PIN request is acted on; every other coordinated event is only
        // logged.
        if (eventType == CoordinatedEventType.COLLAB_PIN_REQUIRED) {
            firePresenterEvent(Events.PIN_REQUIRED_DIALOG)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array means the permission request was interrupted, so nothing is passed
        // to the video controller.
        if (grantResults.isEmpty()) {
            return
        }

        // 104 is the camera permission request
        if (requestCode == 104) {
            // The video controller settles the camera state from the result; the send-video
            // toggle, the local container and the local surface are then refreshed, and the view
            // is notified once for all three.
            videoController.cameraPermissionResult(requestCode, permissions, grantResults)
            updateViewProperties(R.id.call_screen_send_video_toggle)
            updateViewProperties(R.id.video_screen_local_container)
            updateViewProperties(R.id.local_video_surface)
            fireAllViewPropertiesUpdated()
        }
    }

    override fun explanationDialogCancelled(requestCode: Int) {
        super.explanationDialogCancelled(requestCode)

        // Cancelling the explanation dialog for the camera request counts as a denial: a CAMERA /
        // PERMISSION_DENIED result is built and sent down the same path as a real answer, so video
        // state and views end up as after a refused prompt.
        if (requestCode == 104) {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            val grantResults = intArrayOf(PackageManager.PERMISSION_DENIED)
            videoController.cameraPermissionResult(requestCode, permissions, grantResults)
            // update UI after denying
            updateViewProperties(R.id.call_screen_send_video_toggle)
            updateViewProperties(R.id.video_screen_local_container)
            updateViewProperties(R.id.local_video_surface)
            fireAllViewPropertiesUpdated()
        }
    }

    /**
     * Returns true only when an active call is in the INCOMING state and its ringtone was
     * silenced; with no active call, or any other state, it does nothing and returns false.
     */
    fun silenceRingtone(): Boolean {
        activeCall?.let { call ->
            if (call.state == CallInfo.ECallState.INCOMING) {
                callsApi.silenceRingtone()
                return true
            }
        }
        return false
    }

    /**
     * The incoming-call wake lock is used for one device model only.
     */
    fun shouldUseIncomingWakeLock(): Boolean = device.model.equals(Device.EModel.Mc40n0)

    fun shouldUnlockScreen(): Boolean {
        // Unlock is requested whenever the calls API reports any most important call, whatever
        // that call's state.
        return callsApi.mostImportantCall != null
    }

    fun setCallHeadsVisible(visible: Boolean) {
        if (visible) {
            callHeads.showCallHeads()
        } else {
            callHeads.hideCallHeads()
        }
    }

    open fun getLatestCallAvatar(activity: Activity): CallScreenAvatar {
        // The incoming call's avatar wins while one exists, so a ringing call is shown over the
        // active one.
        return if (incomingCall != null) getIncomingCallAvatar(activity) else getActiveCallAvatar(activity)
    }

    open fun getIncomingCallAvatar(activity: Activity): CallScreenAvatar {
        return super.getCallAvatar(activity, incomingCall)
    }

    open fun getActiveCallAvatar(activity: Activity): CallScreenAvatar {
        return super.getCallAvatar(activity, activeCall)
    }

    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        // The end-of-call notification is built before the parent's onCallEnded runs.
        handleCallEnd(endedCall)
        super.onCallEnded(endedCall, last)
    }

    /**
     * Builds and fires the end-of-call notification. The title comes from the SIP status and call
     * direction; errorStatus gathers a lost-connection note or the mapped SIP error text;
     * displayMessage gathers name, number, duration and account. Moved-temporarily ends return
     * early, and suppressed-log cancels or missed calls fire nothing. Ends whose final title is
     * plain Call Ended or Call Cancelled also fire nothing, unless the grab-call override applies.
     */
    private fun handleCallEnd(endedCall: CallInfo) {

        val status = endedCall.statusCode
        val statusText = endedCall.statusText
        var normalCallEnd = false
        var noConnectionCallFailed = false
        var isItANotification = false
        // Starts empty and is only appended to, so each part added later brings its own separator.
        var displayMessage: String? = ""
        val callTimeStr = endedCall.callTimeStr
        var errorStatus = ""
        var displayName = ""

        // When on, the SIP error text is added even for ends classed as normal.
        val brandedSipErrors = settings.getBool(ESetting.FeatureBrandedSipErrors)

        // call direction: 1 is incoming, 0 is outgoing
        var title = getString(R.string.tPhoneTabCallEnded)
        when {
            status == SipResponseCode.SC_GONE.code -> {
                title = getString(R.string.tPhoneTabTransferComplete)
                normalCallEnd = true
            }
            // An incoming busy-here end is retitled only when the call was cancelled; otherwise it
            // keeps the Call Ended title, is not normal, and so fires no notification unless the
            // grab-call override matches.
            status == SipResponseCode.SC_BUSY_HERE.code && endedCall.direction == 1 -> {
                if (endedCall.isCanceled) {
                    title = getString(R.string.tPhoneTabCallCancelled)
                    normalCallEnd = true
                    isItANotification = endedCall.isSuppressedLog
                }
            }
            status == SipResponseCode.SC_REQUEST_TERMINATED.code -> {
                if (endedCall.direction == 1) {
                    isItANotification = endedCall.isSuppressedLog
                    title = getString(R.string.tPhoneTabMissedCall)
                } else {
                    title = getString(R.string.tPhoneTabCallCancelled)
                }
                normalCallEnd = true
            }
            status == SipResponseCode.SC_BUSY_EVERYWHERE.code -> {
                if (endedCall.direction == 1) {
                    // An incoming busy-everywhere end is always normal, and only a voicemail
                    // disposition changes its title; an outgoing one becomes Call Failed; any
                    // other direction value keeps Call Ended.
                    if (endedCall.isDispositionVM) {
                        title =
                            getString(R.string.tPhoneTabIncoming) + " " + getString(R.string.tPhoneTabCallDisposition)
                    }
                    normalCallEnd = true
                } else if (endedCall.direction == 0) {
                    title = getString(R.string.tPhoneTabCallFailed)
                }
            }
            status == SipResponseCode.SC_DECLINE.code -> {
                // A decline always ends in the Call Failed text: incoming gets the Incoming prefix
                // and a space and counts as normal, while outgoing gets Call Failed alone and
                // counts as abnormal.
                if (endedCall.direction == 1) {
                    normalCallEnd = true
                    title = getString(R.string.tPhoneTabIncoming) + " "
                } else {
                    title = ""
                }
                title += getString(R.string.tPhoneTabCallFailed)
            }
            status == SipResponseCode.SC_OK.code -> {
                title = getString(R.string.tPhoneTabCallEnded)
                normalCallEnd = true
            }
            status == SipResponseCode.SC_MOVED_TEMPORARILY.code -> {
                // moved calls are not reported to the user
                return
            }
            else -> {
                // a zero status keeps the generic "Call Ended" title
                if (status != 0) {
                    title = getString(R.string.tPhoneTabCallFailed)
                }
                // A lost connection is assumed only when the call has no status text and there is
                // no active network. For example, status 408 with empty text and no network gives
                // "408 - " plus the lost-connection string, and the SIP error text below is then
                // skipped.
                if (TextUtils.isEmpty(statusText) && !mNetworkStateReceiver.activeNetworkEvent.hasNetwork) {
                    errorStatus = "$status - " + getString(R.string.sbDataConnectionLost) + "\n"
                    noConnectionCallFailed = true
                }
            }
        }

        // For example, an outgoing decline is abnormal and always gets the SIP text, an incoming
        // decline gets it only with branded errors on, and a 200 end never gets it.
        if (!noConnectionCallFailed && status != SipResponseCode.SC_OK.code && (!normalCallEnd || brandedSipErrors)) {
            // Add the SIP error text for abnormal call ends, or always when branded SIP errors are enabled.
            val errText = BriaSipError.getUserMsg(context, brandedSipErrors, status, statusText)
            // A result that still starts with the tSipErr_ prefix is treated as an unresolved
            // message key and left out.
            if (!errText!!.startsWith("tSipErr_")) {
                errorStatus += errText + "\n"
            }
        }

        val displayNameNotAvailable = TextUtils.isEmpty(endedCall.remoteDisplayName)
        if (!displayNameNotAvailable) {
            displayName = endedCall.remoteDisplayName
            // The name goes on its own line; the user part below follows it after two spaces, or
            // starts a new line when there is no name.
            displayMessage += "\n" + displayName
        }

        var userDetails = ""
        if (!TextUtils.isEmpty(endedCall.remoteUser)) {
            userDetails = endedCall.remoteUser

            // The first brand formats purely numeric users with its own formatter and shows other
            // users unchanged, the second brand shows the user unchanged, and every other brand
            // uses the generic phone-number formatting.
            if (Utils.Brands.isBrand(context, "Metaswitch")) {
                if (Validator.isNumeric(userDetails)) {
                    val formattedMetaswitchNumber =
                        Validator.getMetaswitchFormattedNumber(userDetails)
                    displayMessage += (if (displayNameNotAvailable) "\n" else "  ") + formattedMetaswitchNumber
                } else {
                    displayMessage += (if (displayNameNotAvailable) "\n" else "  ") + userDetails
                }
            } else if (Utils.Brands.isBrand(context, "Phytter")) {
                displayMessage += (if (displayNameNotAvailable) "\n" else "  ") + userDetails
            } else {
                userDetails = PhoneNumberUtils.getFormattedNumber(userDetails, true)
                displayMessage += (if (displayNameNotAvailable) "\n" else "  ") + userDetails
            }
        }

        // Duration is appended only for statuses strictly between the progress and
        // multiple-choices codes, that is, success-class ends.
        if (status > SipResponseCode.SC_PROGRESS.code && status < SipResponseCode.SC_MULTIPLE_CHOICES.code) {
            displayMessage += (getString(R.string.tPhoneTabDuration) + " "
                    + callTimeStr)
        }

        val account = endedCall.account
        if (account != null) {
            displayMessage += "\n" + getString(R.string.tAccount) + ": " + account.getStr(
                    EAccountSetting.AccountName
            )
        }

        // Suppressed-log cancels and missed incoming calls skip every notification below.
        if (!isItANotification) {

            val grabCallEnabled = settings.getBool(ESetting.GrabCallEnabled)
            val msgOverrideEnabled =
                settings.getBool(ESetting.GrabCallFailedToastMessageOverride)
            var grabFlag = false
            // The grab-call override is considered only when both settings are on and the status
            // is a 4xx or higher SIP failure.
            if (grabCallEnabled && msgOverrideEnabled && status >= SipResponseCode.SC_BAD_REQUEST.code) {
                // grab call error notification is enabled
                val grabCallSipUri = settings.getStr(ESetting.GrabCallSipUri)
                val number = PhoneNumberUtils.getFormattedNumber(endedCall.remoteUser, true)

                // This is the Brand Specific Switch Call Failed custom notification
                // We need to check if we have a valid displayed SIP URI for this brand group.

                var equalsSipUri = false
                if (displayName.isNotEmpty()) {
                    // The match is case-insensitive, against either the display name trimmed of
                    // control and space characters or the formatted remote user; either one
                    // matching sets the flag.
                    equalsSipUri = displayName.trim { it <= ' ' }.equals(grabCallSipUri, ignoreCase = true)
                }
                if (number.isNotEmpty() && number.equals(grabCallSipUri, ignoreCase = true)) {
                    equalsSipUri = true
                }

                if (equalsSipUri) {
                    grabFlag = true
                }
            }
            // The override replaces the whole message with the switch-call-failed title alone,
            // with no error text or caller details.
            if (grabFlag) {
                // Custom error notification for the grab call SIP URI
                title = getString(R.string.tPhoneTabSwitchCallFailed)
                firePresenterEvent(
                    AbstractCallPresenter.Events.NOTIFICATION,
                    title
                )
            } else if (title != getString(R.string.tPhoneTabCallEnded) && title !=
                    getString(R.string.tPhoneTabCallCancelled)
            ) {
                // Plain "Call Ended" and "Call Cancelled" ends are not reported
                firePresenterEvent(
                    AbstractCallPresenter.Events.NOTIFICATION,
                    title + "\n" + errorStatus + displayMessage
                )
            }
        }
    }

    fun removeCollabOverlay() {
        // Clearing the overlay sets the status to IN_CALL before its view properties are
        // refreshed.
        mCollabCallStatus = CollabCallStatus.IN_CALL
        updateCollabStatusOverlayProperties()
    }

    fun hasIncomingCall(): Boolean {
        return incomingCall != null
    }

    /**
     * Events specific to this presenter; the call-end notification uses the parent's NOTIFICATION
     * event instead.
     */
    enum class Events : IPresenterEventTypeEnum {
        PIN_REQUIRED_DIALOG,
        COLLAB_SUBSCRIBE_FAILED,
        COLLAB_CALL_ERROR
    }

    /**
     * Screenshare zoom state, toggled by setScreenshareZoomActive and reset to false whenever a
     * screenshare starts.
     */
    private var mScreenShareZoomActive2 = false

    fun setScreenshareZoomActive() {
        // Each call flips the state, so two calls in a row leave it where it started.
        mScreenShareZoomActive2 = !mScreenShareZoomActive2
    }

    override fun getScreenshareZoomActive(): Boolean {
        return mScreenShareZoomActive2
    }
}
