package com.lanvino.common.controller.video

import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log

/** Video in calls, through the SDK phone once the stack manager is up. */
class VideoController {
    /** While set, no video is sent in calls. */
    @Volatile
    var isSendingBlocked = false

    fun onStackManagerInitialized(stackManager: SipStackManager) =
            Log.d("VideoController", "Stack manager of phone ${stackManager.sipPhone.handle()}")
}
