/*
 * Shutting the application down before the splash is built leaves it finishing, with the
 * tStillExiting toast and no started service.
 */
package com.lanvino.voip.ui.shared

import com.lanvino.common.BriaApplication
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashShuttingDownTest {
    @Test
    fun aShuttingDownApplicationFinishesTheSplashWithAToast() {
        BriaApplication.getInstance().shutdown()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertTrue(splash.isFinishing)
        assertEquals(StartUp.app.getString(R.string.tStillExiting), ShadowToast.getTextOfLatestToast())
        // StartUp.launch expects the splash to queue ControllersService; after a shutdown the
        // queue must stay empty.
        assertNull(shadowOf(StartUp.app).peekNextStartedService())
    }
}
