/*
 * Runs the whole app start through StartUp, then logs in against a local provisioning server. The
 * server turns subscription licensing on and supplies one SIP and one XMPP account. The test
 * follows those accounts through a later purchase, a pushed logout, a new login from the
 * onboarding link, and the charger broadcast. The account list captured after the first login is
 * reused to compare states at each step, so the steps must run in this order.
 */
package com.lanvino.common.controller.license

import android.content.Intent
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.shared.StartUp
import com.lanvino.voip.ui.shared.provisioningUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PurchaseAfterLoginTest {
    @Test
    fun aSubscriptionBoughtAfterTheLoginRegistersTheProvisionedAccountsALogoutRemovesThemAndTheChargerDisablesThem() {
        StartUp.nothingDue()
        StartUp.launch()
        // The login waits for SDK initialisation, allowed up to 30 seconds because the whole app
        // is starting here.
        assertTrue(StartUp.runUntil(30_000) { ControllerAndSipStackInitializer.sdkInit })
        val server = StartUp.provisioningServer("""{"settings":{"FeatureSubscriptionLicensing":true},"accounts":[
            {"Type":"Sip","UserName":"alice","Password":"pw","Domain":"example.com","Enabled":true},
            {"Type":"Xmpp","UserName":"alice","Password":"pw","Domain":"example.org","Enabled":true}]}""")
        try {
            BriaGraph.provisioning.logIn("alice", "pw", server.provisioningUrl, true)
            assertTrue(StartUp.runUntil { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn })
            val accounts = BriaGraph.accounts.accounts
            // Both accounts exist but stay Unregistered, because licensing is on and nothing has
            // been bought yet.
            assertEquals(listOf(ERegistrationState.Unregistered, ERegistrationState.Unregistered), accounts.map { it.state })

            // the store reports a purchase (set here, among the tests only)
            BriaGraph.billingCtrl.onItemPurchasedStateChange(EBillingItem.SubscriptionLicenseMonthly, true, System.currentTimeMillis())
            // The purchase alone, with no new login, is enough for both accounts to register.
            assertTrue(StartUp.runUntil { accounts.all { it.state == ERegistrationState.Registered } })

            // the provisioning server pushes a logout: no account of that login is left, none registered
            BriaGraph.snsCommandHandler.handleProvisioningNotification("""{"cmd":"logout"}""")
            assertEquals(emptyList<Any>(), BriaGraph.accounts.accounts)
            // The earlier account objects are still at hand, though no longer in the list, and
            // none of them is left registered.
            assertTrue(accounts.none { it.state == ERegistrationState.Registered })
            // a new login through the onboarding link brings the answer's accounts back, and they register
            BriaGraph.onboardingModule.handleOnboardingUri("lanvino://login?username=alice&password=pw&url=${server.provisioningUrl}")
            // The expected list has as many Registered entries as the first login had accounts, so
            // exactly two accounts must come back, all registered.
            assertTrue(StartUp.runUntil { BriaGraph.accounts.accounts.map { it.state } == accounts.map { ERegistrationState.Registered } })
        } finally {
            // stop(0) closes the server at once. Doing it in finally means a failed assertion
            // doesn't leave the port bound.
            server.stop(0)
        }

        // plugging in the charger logs out (disables the accounts) only while FeatureLogoutWhenCharging is on
        assertTrue(StartUp.runUntil { shadowOf(StartUp.app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_POWER_CONNECTED) } })
        // Idling the main looper runs the receiver's work before the assertions read the account
        // state.
        fun charge() = StartUp.app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)).also { ShadowLooper.idleMainLooper() }
        charge()
        // With FeatureLogoutWhenCharging off, charging leaves every account enabled.
        assertTrue(BriaGraph.accounts.accounts.all { it.isEnabled })
        BriaGraph.settings.set(ESetting.FeatureLogoutWhenCharging, true)
        charge()
        assertTrue(BriaGraph.accounts.accounts.none { it.isEnabled })
    }
}
