/*
 * Follows a fresh install from the splash through the wizard to MainActivity. The splash opens the
 * wizard for a result, and the SDK stays uninitialised until the phone permission is granted. The
 * test taps through every due wizard page, then checks that the start-up completes behind the
 * wizard. The splash moves on to MainActivity only once it receives the wizard's result. Finally
 * the wizard and splash stop and the app counts as in the foreground.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.ProgressBar
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.wizard.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    @Test
    fun aFreshInstallOpensTheWizardWhoseDuePagesLeadToMainActivity() {
        val launched = StartUp.launch()
        val splash = launched.get()
        val shadow = shadowOf(splash)
        // The splash starts the wizard for a result, not as a plain activity.
        assertTrue(StartUp.runUntil { shadow.peekNextStartedActivityForResult() != null })
        val opened = shadow.nextStartedActivityForResult
        assertEquals(WizardActivity::class.java.name, opened.intent.component!!.className)
        // the SDK waits for the phone permission; nothing else starts meanwhile
        StartUp.runUntil(500) { false }
        // The progress bar stays at 80 while the SDK waits.
        assertEquals(80, splash.findViewById<ProgressBar>(R.id.splash_progress_bar_controllers).progress)
        assertFalse(ControllerAndSipStackInitializer.sdkInit)
        // No SIP stack manager has been published yet.
        SipStackManagerInstanceObservable.getObservable().test().assertNoValues()

        val wizardController = Robolectric.buildActivity(WizardActivity::class.java, opened.intent).setup()
        val wizard = wizardController.get()
        StartUp.tap(wizard, "Get started")
        StartUp.tap(wizard, wizard.getString(R.string.tOk))        // the pages to come
        StartUp.tap(wizard, wizard.getString(R.string.tOk))        // the phone permission
        shadowOf(StartUp.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The permission is granted on the shadow first, then the wizard's callback is called with
        // its request code 4202.
        wizard.onRequestPermissionsResult(4202, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        StartUp.tap(wizard, wizard.getString(R.string.tSkip))      // call heads
        StartUp.tap(wizard, wizard.getString(R.string.tNext))      // what's new, two pages
        StartUp.tap(wizard, wizard.getString(R.string.tNext))
        assertTrue(wizard.isFinishing)
        // The two what's-new pages leave the revision at 1.
        assertEquals(1, Settings.get(StartUp.app).getInt(ESetting.WhatsNewRevision))

        // the start-up finishes behind the wizard, and the main screen follows once the wizard has ended
        assertTrue(StartUp.runUntil { ControllerAndSipStackInitializer.sdkInit })
        // Another 200 ms shows the splash is waiting for the wizard's result, not for the
        // start-up.
        StartUp.runUntil(200) { false }
        assertFalse(splash.isFinishing)
        // Even a cancelled result lets the splash go on to MainActivity.
        shadow.receiveResult(opened.intent, Activity.RESULT_CANCELED, null)
        assertTrue(StartUp.runUntil { splash.isFinishing })
        val main = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)

        // MainActivity shows, the wizard and the splash stop behind it: the app is in the foreground
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        // Stopped only after MainActivity is set up, so the app moves to the foreground rather
        // than the background.
        wizardController.pause().stop()
        launched.pause().stop()
        assertEquals(BackgroundOrForegroundState.Foreground, BriaGraph.backgroundOrForegroundObservable.currentState)
    }
}
