package com.lanvino.common.controller.collaboration

import android.net.Uri
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/** Collaboration (conference) sessions, through the SDK phone once the stack manager is up. */
class CollaborationController {
    fun onStackManagerInitialized(stackManager: SipStackManager) =
            Log.d("CollaborationController", "Stack manager of phone ${stackManager.sipPhone.handle()}")

    class Conference(private val guestAccess: Boolean) {
        fun isGuestAccess() = guestAccess
    }

    /** The conference being followed; none until collaboration joins one. */
    fun getMonitoredConference(): Conference? = null

    val isConferenceLive: Boolean get() = getMonitoredConference() != null

    val observable: IObservable<ICollaborationObserver> = SyncObservableDelegate()

    /** Whether this user was removed from the conference; never so while none is joined. */
    val isParticipantKicked: Boolean get() = false

    fun shouldKeepCollabOverlayScreen() = isConferenceLive

    /** This build joins no conference: the link is logged and false returned. */
    fun tryToJoinCollabConference(uri: Uri, source: String): Boolean {
        Log.w("CollaborationController", "No conference to join at $uri (from $source)")
        return false
    }
}
