/*
 * On Android 12 (API S) and newer, tells the SIP stack's phone object that the Bluetooth connect
 * permission was granted, each time a pair is emitted into this collector.
 */
package com.lanvino.common.sdkwrapper

import android.content.pm.PackageManager
import android.os.Build
import com.lanvino.common.permission.Permission
import com.lanvino.common.util.Log
import kotlinx.coroutines.flow.FlowCollector

object LetSdkKnowOfBluetoothConnect : FlowCollector<Pair<SipStackManager, Boolean>> {

    private const val TAG = "LetSdkKnowOfPermissions"

    override suspend fun emit(value: Pair<SipStackManager, Boolean>) {
        val sdkManager = value.first
        // Below S the Bluetooth connect runtime permission does not exist, so nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Call sipPhone.onRequestPermissionsResult() to tell SDK about the newly acquired access rights.
            Log.d(TAG,"Notifying SDK of BT connect granted.")
            // Reports one permission with one grant result, shaped like the platform's permission
            // callback.
            sdkManager.sipPhone.onRequestPermissionsResult(123, arrayOf(Permission.BluetoothConnect.code), intArrayOf(PackageManager.PERMISSION_GRANTED))

        }
    }
}
