/*
 * Drives the app from the splash screen into MainActivity with onboarding on, then hands the
 * onboarding web view's client two custom-scheme links as if the page had navigated to them. The
 * credentials link only stores the username and password in settings and leaves the loading page
 * in place. The login link points at a local provisioning server, and a good login replaces the
 * onboarding screen with the main screen's compose holder, which shows History. The activity goes
 * through a full stop and restart before any link is followed, so links must still work after the
 * user comes back.
 */
package com.lanvino.voip.ui.login.onboarding

import android.net.Uri
import android.webkit.WebResourceRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.webview.BraceWebView
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.MainScreenUser
import com.lanvino.voip.ui.shared.StartUp
import com.lanvino.voip.ui.shared.provisioningUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class OnboardingWebViewScreenTest {
    @Test
    fun withOnboardingOnTheStartOpensItsPagesACredentialsLinkIsStoredNotLoadedAndAGoodLoginShowsTheHistoryRoute() {
        val settings = Settings.get(StartUp.app)
        StartUp.nothingDue()
        settings.set(ESetting.FeatureOnboarding, true)
        val splash = StartUp.launch().get()
        // MainActivity is built from the intent the splash started, so it gets the same extras the
        // splash passed on.
        assertTrue(StartUp.runUntil { splash.isFinishing })
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val main = controller.get()

        // With onboarding on, the onboarding screen must be on top from the first frame.
        assertTrue(main.newScreenManager.top() is OnboardingWebViewScreen)
        val webView = main.findViewById<BraceWebView>(R.id.onboarding_web_view_screen_web_view)
        val loading = "file:///android_asset/onboarding/loading.html"
        assertEquals(loading, shadowOf(webView).lastLoadedUrl)

        fun follow(link: String) {
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(link)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // True means the client takes the link itself and the web view does not load it; each
            // followed link must be claimed this way.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
            // Runs the work the client posted to the main looper before the next assertions look
            // at settings or screens.
            ShadowLooper.idleMainLooper()
        }
        controller.pause().stop().restart().start().resume()   // the user leaves the app and comes back
        // the page hands the app a link with the user's credentials
        follow("lanvino://credentials?username=alice&password=secret")
        assertEquals("alice", settings.getStr(ESetting.ProvisioningUsername))
        assertEquals("secret", settings.getStr(ESetting.ProvisioningPassword))
        // Still the loading page, so the credentials link was stored but never loaded as a page.
        assertEquals(loading, shadowOf(webView).lastLoadedUrl)

        // a good login gives way to the main screen's History route
        val logins = AtomicInteger()
        // The server answers with an empty account list; the counter passed in is read later to
        // check how many logins it saw.
        val server = StartUp.provisioningServer("""{"accounts":[]}""", logins)
        try {
            follow("lanvino://login?username=alice&password=pw&url=${server.provisioningUrl}")
            assertTrue(StartUp.runUntil { main.newScreenManager.top().screenEnum == EMainScreenList.COMPOSE_HOLDER })
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running.
            server.stop(0)
        }
        // A single screen means the onboarding screen was replaced, not kept underneath.
        assertEquals(1, main.newScreenManager.screens.size)
        assertTrue(StartUp.runUntil { "Recordings" in MainScreenUser.composeTexts(main) })
        // The result is ignored: the wait only gives a second login time to arrive before the
        // count is checked.
        StartUp.runUntil(1_000) { logins.get() > 1 }
        assertEquals(1, logins.get())   // the login link was handled once
    }
}
