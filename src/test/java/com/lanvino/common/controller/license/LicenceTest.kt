/*
 * Checks that the licence controller reports licensed only while the subscription-licensing
 * feature is on and billing holds a purchased monthly subscription. It also checks that account
 * registration follows that answer through the ILicenseChecker passed to initRegistration.
 * isLicensed is read fresh on each call, so switching the feature flag changes it without another
 * purchase.
 */
package com.lanvino.common.controller.license

import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @Test
    fun onlyAPurchasedSubscriptionWithSubscriptionLicensingOnLicensesAndOnlyThenAccountsRegister() {
        val licence = BriaGraph.licenseController
        // Billing is started before the first read, so isLicensed reflects what the billing
        // controller holds.
        BriaGraph.billingCtrl.onStartCtrl()
        assertFalse(licence.isLicensed)
        BriaGraph.settings.set(ESetting.FeatureSubscriptionLicensing, true)
        assertFalse(licence.isLicensed)        // the billing stand-in sells nothing

        // the store reports a purchase (set here, among the tests only)
        BriaGraph.billingCtrl.onItemPurchasedStateChange(EBillingItem.SubscriptionLicenseMonthly, true, System.currentTimeMillis())
        assertTrue(licence.isLicensed)
        BriaGraph.settings.set(ESetting.FeatureSubscriptionLicensing, false)
        // Turning the feature off withdraws the licence even though the purchase is still
        // recorded.
        assertFalse(licence.isLicensed)

        val phone = SipPhoneAndroid(BriaGraph.application, "", SipPhoneAndroid.SipPhoneAndroidCtorOptions())
        // A local function, so each half of the test gets its own new Account and no registration
        // state carries over.
        fun sipAccount() = Account(mapOf(EAccountSetting.Type to "Sip", EAccountSetting.Enabled to true,
            EAccountSetting.UserName to "alice", EAccountSetting.Domain to "example.com"))
        val unlicensed = sipAccount()
        // The checker lambda reads isLicensed when registration runs. With the feature off it
        // returns false, so the account stays Unregistered.
        Accounts(listOf(unlicensed)).initRegistration(phone, ILicenseChecker { licence.isLicensed }, false)
        assertEquals(ERegistrationState.Unregistered, unlicensed.state)

        BriaGraph.settings.set(ESetting.FeatureSubscriptionLicensing, true)
        val licensed = sipAccount()
        Accounts(listOf(licensed)).initRegistration(phone, ILicenseChecker { licence.isLicensed }, false)
        // The same account data registers once the feature is back on and the purchase is still
        // held.
        assertEquals(ERegistrationState.Registered, licensed.state)
    }
}
