package com.lanvino

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.ui.shared.ComposeTexts
import com.lanvino.voip.ui.shared.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): launches the launcher activity as a user who has granted the phone
 * permission, runs the start-up until it opens the next activity (on a first launch the wizard, else
 * the main screen), prints the texts of that screen and saves a PNG of it as target/start.png. Not part of the test suite (run with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Robolectric.buildService(ControllersService::class.java, shadowOf(app).nextStartedService).create()
        val end = System.currentTimeMillis() + 30_000
        while (!splash.isFinishing && shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        println("Splash: " + texts(splash.window.decorView).joinToString(" | "))
        val next = shadowOf(splash).nextStartedActivity ?: error("start-up did not finish")
        val main: Activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        ShadowLooper.idleMainLooper()
        val root = main.window.decorView
        println("${main.javaClass.simpleName}: " + texts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }

    private fun texts(view: View) = ComposeTexts.texts(view).filter { it.isNotBlank() }
}
