/*
 * Starts MainActivity with no active network and the onboarding feature on, then checks that the
 * onboarding web view was given the bundled failed page instead of the onboarding pages.
 */
package com.lanvino.voip.ui.login.onboarding

import android.net.ConnectivityManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.webview.BraceWebView
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Apart from the other onboarding test: the app's network receiver keeps the connectivity it was created with. */
@RunWith(RobolectricTestRunner::class)
class OnboardingOfflineTest {
    @Test
    fun offlineTheOnboardingPagesShowTheFailedPage() {
        val connectivity = StartUp.app.getSystemService(ConnectivityManager::class.java)
        // A null active network is how Robolectric reports no connection, and it has to be set
        // before the activity is built below.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Onboarding must be on, or MainActivity would not show the onboarding web view at all.
        Settings.get(StartUp.app).set(ESetting.FeatureOnboarding, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val webView = main.findViewById<BraceWebView>(R.id.onboarding_web_view_screen_web_view)
        // The last loaded URL shows which page the screen chose for the offline case.
        assertEquals("file:///android_asset/onboarding/failed.html", shadowOf(webView).lastLoadedUrl)
        // Reads the asset itself, so the test also checks that the failed page tells the user the
        // pages cannot be shown.
        assertTrue(StartUp.app.assets.open("onboarding/failed.html").reader().readText().contains("cannot be shown"))
    }
}
