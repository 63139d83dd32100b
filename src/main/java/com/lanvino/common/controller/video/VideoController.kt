package com.lanvino.common.controller.video

import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log

/** Video in calls, through the SDK phone once the stack manager is up. */
class VideoController {
    /** While set, no video is sent in calls. */
    @Volatile
    var isSendingBlocked = false

    /** Whether the user has granted the camera, from the last permission result. */
    @Volatile
    var cameraPermitted = false
        private set

    fun cameraPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val i = permissions.indexOf(android.Manifest.permission.CAMERA)
        cameraPermitted = i >= 0 && grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED
        Log.d("VideoController", "Camera permission ($requestCode): $cameraPermitted")
    }

    fun onStackManagerInitialized(stackManager: SipStackManager) =
            Log.d("VideoController", "Stack manager of phone ${stackManager.sipPhone.handle()}")
}
