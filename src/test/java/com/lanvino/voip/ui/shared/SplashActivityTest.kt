/*
 * With no wizard pages due, the splash finishes on its own and starts MainActivity. By then it
 * shows a full progress bar with the SDK title, and both the controllers and the SDK are
 * initialised.
 */
package com.lanvino.voip.ui.shared

import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun aLaunchWithNothingDueGoesStraightOnToMainActivityWithTheBarAt100() {
        StartUp.nothingDue()
        val splash = StartUp.launch().get()
        assertTrue(StartUp.runUntil { splash.isFinishing })

        // 100, unlike the 80 shown while a fresh install waits for the phone permission.
        assertEquals(100, splash.findViewById<ProgressBar>(R.id.splash_progress_bar_controllers).progress)
        assertEquals(splash.getString(R.string.tInitializingSdk), splash.findViewById<TextView>(R.id.splash_progress_title).text)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(ControllerAndSipStackInitializer.controllersCreated && ControllerAndSipStackInitializer.sdkInit)
    }
}
