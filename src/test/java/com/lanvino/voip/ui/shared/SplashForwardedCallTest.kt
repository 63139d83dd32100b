/*
 * Launches the splash with an ACTION_CALL intent under the "ORIGINAL_INTENT" extra. The splash
 * must ask for CALL_PHONE with request code 106 before it does anything else. When the permission
 * is granted, it starts the call intent, which resolves to MainActivity, and finishes. When the
 * permission is refused, it only finishes.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashForwardedCallTest {
    @Test
    fun aForwardedCallAsksForCallPhoneAndStartsTheCallOnceGranted() {
        StartUp.nothingDue()
        val call = Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234"))
        // The call travels as an extra on the splash's own intent, not as the splash's action.
        val splash = StartUp.launch(Intent(StartUp.app, SplashActivity::class.java).putExtra("ORIGINAL_INTENT", call)).get()
        val shadow = shadowOf(splash)
        assertTrue(StartUp.runUntil { shadow.lastRequestedPermission != null })

        // Request code 106 is the one both tests pass back to onRequestPermissionsResult.
        assertEquals(106, shadow.lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), shadow.lastRequestedPermission.requestedPermissions)
        assertFalse(splash.isFinishing)
        // the only activity started so far is the system's permission request
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.nextStartedActivity.action)
        assertNull(shadow.peekNextStartedActivity())

        // Calling the callback directly plays the user's answer; the next started activity carries
        // the forwarded call's action and number.
        splash.onRequestPermissionsResult(106, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CALL, started.action)
        assertEquals("tel:5551234", started.dataString)
        // it reaches the app's main activity, which places the call
        assertEquals(MainActivity::class.java.name, StartUp.app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aForwardedCallWhosePermissionIsRefusedClosesTheSplash() {
        StartUp.nothingDue()
        val call = Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234"))
        val splash = StartUp.launch(Intent(StartUp.app, SplashActivity::class.java).putExtra("ORIGINAL_INTENT", call)).get()
        assertTrue(StartUp.runUntil { shadowOf(splash).lastRequestedPermission != null })
        // Refused: the splash finishes straight away in the same call.
        splash.onRequestPermissionsResult(106, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(splash.isFinishing)
    }
}
