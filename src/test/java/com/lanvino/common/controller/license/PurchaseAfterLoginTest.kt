package com.lanvino.common.controller.license

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.shared.StartUp
import com.lanvino.voip.ui.shared.provisioningUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseAfterLoginTest {
    @Test
    fun aSubscriptionBoughtAfterTheLoginRegistersTheProvisionedAccounts() {
        StartUp.nothingDue()
        StartUp.launch()
        assertTrue(StartUp.runUntil(30_000) { ControllerAndSipStackInitializer.sdkInit })
        val server = StartUp.provisioningServer("""{"settings":{"FeatureSubscriptionLicensing":true},"accounts":[
            {"Type":"Sip","UserName":"alice","Password":"pw","Domain":"example.com","Enabled":true},
            {"Type":"Xmpp","UserName":"alice","Password":"pw","Domain":"example.org","Enabled":true}]}""")
        try {
            BriaGraph.provisioning.logIn("alice", "pw", server.provisioningUrl, true)
            assertTrue(StartUp.runUntil { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn })
        } finally {
            server.stop(0)
        }
        val accounts = BriaGraph.accounts.accounts
        assertEquals(listOf(ERegistrationState.Unregistered, ERegistrationState.Unregistered), accounts.map { it.state })

        // the store reports a purchase (set here, among the tests only)
        BriaGraph.billingCtrl.onItemPurchasedStateChange(EBillingItem.SubscriptionLicenseMonthly, true, System.currentTimeMillis())
        assertTrue(StartUp.runUntil { accounts.all { it.state == ERegistrationState.Registered } })
    }
}
