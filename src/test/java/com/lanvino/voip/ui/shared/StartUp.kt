package com.lanvino.voip.ui.shared

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.ControllersService
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Utils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

val HttpServer.provisioningUrl get() = "http://127.0.0.1:${address.port}/prov"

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

    /** Started once for the test class, licensed by a test purchase (set here, among the tests only), with [items] bought besides. */
    fun licensed(vararg items: EBillingItem) {
        if (!ControllerAndSipStackInitializer.sdkInit) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            launch()
            assertTrue(runUntil(30_000) { ControllerAndSipStackInitializer.sdkInit })
        }
        BriaGraph.settings.set(ESetting.FeatureSubscriptionLicensing, true)
        for (item in listOf(EBillingItem.SubscriptionLicenseMonthly, *items))
            BriaGraph.billingCtrl.onItemPurchasedStateChange(item, true, System.currentTimeMillis())
    }

    /** A provisioning server on 127.0.0.1 whose /prov gives [answer], counting the requests in [asked]; stop it when done. */
    fun provisioningServer(answer: String, asked: AtomicInteger = AtomicInteger()): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/prov") { exchange ->
            asked.incrementAndGet()
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** Adds [user]'s XMPP account at example.org and waits until it can be used. */
    fun xmppAccount(user: String, usePush: Boolean = false): Account {
        BriaGraph.accounts.addOrUpdateAccount(mapOf(EAccountSetting.Type to "Xmpp", EAccountSetting.UserName to user,
            EAccountSetting.Domain to "example.org", EAccountSetting.Enabled to true, EAccountSetting.UsePushNotifications to usePush))
        val account = BriaGraph.accounts.getAccount("Xmpp|$user|example.org")!!
        assertTrue(runUntil { account.canPerformXmppOperations() })
        return account
    }

    /** A later launch: the phone permission granted, call heads allowed, the welcome page and this version's what's new seen. */
    fun nothingDue() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowSettings.setCanDrawOverlays(true)
        Settings.get(app).set(ESetting.WizardWelcomeScreenCompleted, true)
        Settings.get(app).set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(app).toInt())
    }

    /** Taps the shown view under [root] (a window's decor view) whose text is [text], as the user would. */
    fun tap(root: View, text: String) {
        val views = ArrayList<View>()
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
        views.first { it.isShown && (it as TextView).text.toString() == text }.performClick()
        ShadowLooper.idleMainLooper()
    }

    fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)
}
