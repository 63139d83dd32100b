package com.lanvino.voip.ui.shared

import android.Manifest
import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkWaitsForPhoneStateTest {
    @Test
    fun withoutReadPhoneStateTheSdkWaitsAndRegistrationDoesNotStartUntilTheGrant() {
        val splash = StartUp.launch().get()
        val bar = splash.findViewById<ProgressBar>(R.id.splash_progress_bar_controllers)
        assertTrue(StartUp.runUntil { ControllerAndSipStackInitializer.controllersCreated })
        StartUp.runUntil(1_000) { false }

        assertEquals(80, bar.progress)
        assertEquals(splash.getString(R.string.tInitializingSdk), splash.findViewById<TextView>(R.id.splash_progress_title).text)
        assertFalse(splash.isFinishing)
        assertFalse(ControllerAndSipStackInitializer.sdkInit)
        SipStackManagerInstanceObservable.getObservable().test().assertNoValues()

        // the wizard publishes the grant; the SDK thread goes on and the start-up finishes
        shadowOf(StartUp.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        PhoneStatePermissionObservable.setNewValue(true)
        assertTrue(StartUp.runUntil { splash.isFinishing })
        assertEquals(100, bar.progress)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
