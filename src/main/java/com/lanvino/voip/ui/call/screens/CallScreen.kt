/*
 * Shows the most important call and lets the user answer, reject or end it through CallPresenter.
 * Each start, each video-toggle tap and each CALL_CHANGED or VIEW_PROPERTIES_UPDATED event redraws
 * the screen with populate, which finishes the activity when no call is left. The screen is
 * subscribed to the presenter and hides the call heads only between onStart and onStop. It
 * destroys the presenter together with itself.
 */
package com.lanvino.voip.ui.call.screens

import android.Manifest
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.permission.PermissionExplanationDialogBuilder
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.CallScreenBinding
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter
import com.lanvino.voip.ui.call.presenters.CallPresenter

/** The call: the other party, the call's state, end; answer and reject while it rings. The end-of-call notice shows as a toast; with no call left the screen closes.
 * Away from the front it lets the call head show over other apps. */
class CallScreen : AbstractScreen<CallPresenter, CallScreenBinding>() {

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = CallScreenBinding.inflate(inflater)

    override fun getTitle(): String = getString(R.string.app_name)

    override fun getPresenterClass(): Class<out CallPresenter> = CallPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each button acts on whichever call the presenter holds when tapped, not on the one shown
        // when the screen was created.
        binding.callScreenAnswer.onClick { presenter.answer() }
        binding.callScreenReject.onClick { presenter.reject() }
        binding.callScreenEnd.onClick { presenter.end() }
        // Without camera permission the tap opens the explanation. populate then sets the toggle
        // from the permission, so its checked state follows the permission rather than the tap.
        binding.callScreenSendVideoToggle.onClick {
            if (!presenter.cameraPermitted) showDialog(CAMERA_EXPLANATION)
            populate()
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Subscribing before populate means any event fired from here on redraws the screen.
        presenter.subscribe(this)
        presenter.setCallHeadsVisible(false)
        populate()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
        // Once the screen is stopped, the call heads are shown again.
        presenter.setCallHeadsVisible(true)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            // NOTIFICATION carries the text to show as its data.
            AbstractCallPresenter.Events.NOTIFICATION -> toastLong(event.data as String)
            // Finishes the whole activity, not only this screen.
            CallPresenter.Events.LAST_CALL_ENDED -> activity.finish()
            CallPresenter.Events.CALL_CHANGED, AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED -> populate()
        }
    }

    /** The camera explanation asks for the camera under the presenter's request code 104, or tells it of the refusal. */
    override fun createDialog(which: Int, data: Bundle?): Dialog? = PermissionExplanationDialogBuilder.build(activity, Bundle().apply {
        // Explains and requests the same single permission; any dialog id builds this dialog.
        putStringArray(PermissionExplanationDialogBuilder.PERMISSIONS_TO_EXPLAIN, arrayOf(Manifest.permission.CAMERA))
        putStringArray(PermissionExplanationDialogBuilder.PERMISSIONS_TO_REQUEST, arrayOf(Manifest.permission.CAMERA))
        putInt(PermissionExplanationDialogBuilder.REQUEST_CODE, 104)
        putString(PermissionExplanationDialogBuilder.MESSAGE, getString(R.string.tCallCameraExplanation))
    })

    private fun populate() {
        // With no call, the activity finishes and nothing is drawn.
        val call = presenter.call ?: return activity.finish()
        binding.callScreenRemoteParty.text = presenter.getLatestCallAvatar(activity).name
        // The when has no else, so these four states cover every value of ECallState.
        binding.callScreenState.setText(when (call.state) {
            CallInfo.ECallState.OUTGOING -> R.string.tCallStateCalling
            CallInfo.ECallState.INCOMING -> R.string.tCallStateIncoming
            CallInfo.ECallState.CONNECTED -> R.string.tCallStateConnected
            CallInfo.ECallState.HELD -> R.string.tCallStateHeld
        })
        val ringing = presenter.hasIncomingCall()
        // While ringing, answer and reject show and end is hidden; otherwise the reverse, so end
        // and the answer pair never show together.
        binding.callScreenAnswer.visibility = if (ringing) View.VISIBLE else View.GONE
        binding.callScreenReject.visibility = if (ringing) View.VISIBLE else View.GONE
        binding.callScreenEnd.visibility = if (ringing) View.GONE else View.VISIBLE
        binding.callScreenSendVideoToggle.isChecked = presenter.cameraPermitted
    }

    private companion object {
        /**
         * The dialog id given to showDialog; createDialog does not check it.
         */
        const val CAMERA_EXPLANATION = 1
    }
}
