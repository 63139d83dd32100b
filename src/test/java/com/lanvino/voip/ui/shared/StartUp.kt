package com.lanvino.voip.ui.shared

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.lanvino.common.util.ControllersService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Launches the app as the launcher does: the splash, then the service it asks for. */
object StartUp {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun launch(intent: Intent? = null): ActivityController<SplashActivity> {
        val splash = (if (intent == null) Robolectric.buildActivity(SplashActivity::class.java)
            else Robolectric.buildActivity(SplashActivity::class.java, intent)).setup()
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(ControllersService::class.java.name, serviceIntent.component!!.className)
        assertEquals("SplashActivity", serviceIntent.getStringExtra("EXTRA_INTENT_SOURCE"))
        Robolectric.buildService(ControllersService::class.java, serviceIntent).create()
        return splash
    }

    /** Runs the main looper until [done] or [timeoutMs] has passed; the start-up's threads run meanwhile. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return true
    }
}
