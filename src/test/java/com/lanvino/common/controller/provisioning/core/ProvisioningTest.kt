/*
 * Exercises provisioning against a local HTTP endpoint whose status and JSON answer each test
 * sets, recording every posted body. Logins come from the onboarding link or from
 * provisioning.logIn. The tests check the accounts and settings that arrive, a reload from storage
 * made through reflection, a pushed refresh and what its observers see, launcher login and logout
 * intents, error reports, registration gated by the licence, and identifiers for accounts without
 * a domain. All tests share one BriaGraph, so @Before clears its accounts, and the methods run in
 * name order.
 */
package com.lanvino.common.controller.provisioning.core

import android.content.Context
import android.content.Intent
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sns.SnsCommandHandler
import com.lanvino.voip.service.ExportedReceiver
import com.lanvino.voip.ui.shared.StartUp
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

// The start-again check reads the storage of the application BriaGraph was made with: that of the first test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    /**
     * A SIP account whose NewVMCount is 3. Its identifier is expected as "Sip|alice|example.com",
     * with type, user name and domain joined by bars.
     */
    private val sip = """{"Type":"Sip","AccountName":"Work","UserName":"alice","Password":"pw","Domain":"example.com","Enabled":true,"NewVMCount":3}"""
    private val xmpp = """{"Type":"Xmpp","AccountName":"Chat","UserName":"alice","Password":"pw","Domain":"example.org","Enabled":true}"""
    /**
     * Volatile because the server's handler thread reads status and answer while the test thread
     * changes them between requests.
     */
    @Volatile private var status = 200
    /**
     * Puts a billing record into the provisioned settings. The first test shows it does not
     * survive a reload, while the licensing flag does.
     */
    private val billingRecord = "\"FeatureSubscriptionLicensing\":true,\"BillingPurchasedItems\":\"SubscriptionLicenseMonthly\""
    /**
     * The XSI URL is only read back as a string by the tests below. The answer names two accounts,
     * SIP first.
     */
    @Volatile private var answer = """{"settings":{"BroadWorksXsiUrl":"http://127.0.0.1:1/xsi",$billingRecord},"accounts":[$sip,$xmpp]}"""
    private val posted = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/prov") { exchange ->
            posted.add(exchange.requestBody.readBytes().decodeToString())
            val body = answer.toByteArray()
            // For any status other than 200, a length of -1 tells the server there is no body, and
            // the exchange is closed without writing, so the client sees only the status.
            exchange.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
            if (status == 200) exchange.responseBody.use { it.write(body) } else exchange.close()
        }
        start()
    }
    /**
     * Built after start() so the URL carries the port the operating system actually assigned.
     */
    private val url = "http://127.0.0.1:${server.address.port}/prov"

    @Before // the tests of a class share one BriaGraph
    fun noAccounts() = BriaGraph.accounts.accounts.forEach(BriaGraph.accounts::removeAccount)

    @After
    fun stop() = server.stop(0)

    /**
     * Identifiers in list order, which the assertions compare exactly.
     */
    private fun identifiers() = BriaGraph.accounts.accounts.map { it.identifier }

    private fun logInFromTheOnboardingLink() {
        BriaGraph.onboardingModule.handleOnboardingUri("lanvino://login?username=alice&password=pw&url=$url")
        // Waits only until the login leaves LoggingIn, so each caller checks for itself whether it
        // ended LoggedIn or LoggedOut.
        assertTrue(StartUp.runUntil { BriaGraph.provisioning.loginState != EProvisioningState.LoggingIn })
    }

    @Test
    fun aLoginLinkGivesTheAccountsAndSettingsButNoBillingRecordAndAStartAgainKeepsThem() {
        logInFromTheOnboardingLink()
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.provisioning.loginState)
        assertEquals(listOf("Sip|alice|example.com", "Xmpp|alice|example.org"), identifiers())
        // single() requires exactly one request, form-encoded with the user name and password
        // taken from the link.
        assertEquals("username=alice&password=pw", posted.single())
        assertEquals("http://127.0.0.1:1/xsi", BriaGraph.settings.getStr(ESetting.BroadWorksXsiUrl))

        // the app starts again: its settings and accounts are read anew from storage
        val settings = Settings::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
            .newInstance(BriaGraph.application)
        // The private companion load method rebuilds the account list from that Settings. Its
        // result is cast unchecked to List<Account> before being wrapped in a new Accounts.
        val load = Accounts.Companion::class.java.getDeclaredMethod("load", Settings::class.java).apply { isAccessible = true }
        val again = Accounts(load.invoke(Accounts.Companion, settings) as List<Account>, settings).accounts
        assertEquals(listOf("Sip|alice|example.com", "Xmpp|alice|example.org"), again.map { it.identifier })
        // The account-level NewVMCount of 3 survives the reload, as does the global XSI URL on the
        // next line.
        assertEquals(3, again[0].getInt(EAccountSetting.NewVMCount))
        assertEquals("http://127.0.0.1:1/xsi", settings.getStr(ESetting.BroadWorksXsiUrl))
        // but not billing's own records: licensing is on, and nothing is purchased
        assertTrue(settings.getBool(ESetting.FeatureSubscriptionLicensing))
        assertEquals("", settings.getStr(ESetting.BillingPurchasedItems))
        // Starting billing on this state leaves isLicensed false, because only the licensing flag
        // was kept and no purchase came back with it.
        BriaGraph.billingCtrl.onStartCtrl()
        assertFalse(BriaGraph.licenseController.isLicensed)
    }

    @Test
    fun aRefreshUpdatesTheAccountsItNamesRemovesTheOthersAndTellsTheObservers() {
        logInFromTheOnboardingLink()
        val snapshots = CopyOnWriteArrayList<List<String>>()
        // Records every emitted account list as "identifier:NewVMCount" strings, so the states in
        // between can be checked as well as the last one.
        val subscription = BriaGraph.accountsFlowable.flowable.subscribe { snapshot ->
            snapshots.add(snapshot.accounts.map { "${it.identifier}:${it.getInt(EAccountSetting.NewVMCount)}" })
        }

        // The new answer names only the SIP account, now with a count of 4. The XMPP account is
        // left out.
        answer = """{"accounts":[${sip.replace("\"NewVMCount\":3", "\"NewVMCount\":4")}]}"""
        BriaGraph.snsCommandHandler.handleProvisioningNotification(SnsCommandHandler.Command.Refresh)
        // Waits for the final snapshot. Earlier snapshots are kept in the list for the check two
        // lines below.
        assertTrue(StartUp.runUntil { snapshots.lastOrNull() == listOf("Sip|alice|example.com:4") })
        assertEquals(listOf("Sip|alice|example.com"), identifiers())
        // Requires a snapshot in which SIP already shows 4 while XMPP is still listed, so the
        // update is published before the removal. -2 is the value getInt gives for XMPP there.
        assertTrue(listOf("Sip|alice|example.com:4", "Xmpp|alice|example.org:-2") in snapshots)
        // Disposed so the subscription doesn't outlive this test on the shared graph.
        subscription.dispose()

        // LOGOUT and LOGIN from a launcher disable and enable the real accounts
        val account = BriaGraph.accounts.accounts.single()
        // The receiver is called directly with the launcher's action. Disabling the account
        // happens asynchronously, hence the runUntil.
        ExportedReceiver().onReceive(StartUp.app, Intent("custom.intent.action.LOGOUT"))
        assertTrue(StartUp.runUntil { !account.isEnabled })
        ExportedReceiver().onReceive(StartUp.app, Intent("custom.intent.action.LOGIN"))
        assertTrue(StartUp.runUntil { account.isEnabled })
    }

    @Test
    fun aRefusedLoginOrAnUnreadableAnswerChangesNoAccountAndReportsItsError() {
        val errors = CopyOnWriteArrayList<ProvisioningError>()
        BriaGraph.provisioning.attachObserver(object : IProvisioningObserver {
            override fun onProvisioningStateChanged() {}
            override fun onProvisioningError(error: ProvisioningError) { errors.add(error) }
        })
        // With 401, the handler sends the status with no body.
        status = 401
        val refused = BriaGraph.provisioning.logIn("alice", "wrong", url, true)
        assertTrue(StartUp.runUntil { errors.size == 1 })
        // logIn returns a request id, and the error carries the same id, which ties the report to
        // this call.
        assertEquals(refused, errors[0].requestId)
        assertEquals(ProvisioningError.EReason.Unauthorized, errors[0].reason)

        status = 200
        // The second account has an unknown setting and no user name or domain. The whole answer
        // then fails to process, so the valid SIP account in it is not added either.
        answer = """{"accounts":[$sip,{"Type":"Xmpp","NoSuchSetting":1}]}"""
        BriaGraph.provisioning.logIn("alice", "pw", url, true)
        assertTrue(StartUp.runUntil { errors.size == 2 })
        assertEquals(ProvisioningError.EError.ErrorProcessingResponse, errors[1].error)
        assertTrue(StartUp.runUntil { BriaGraph.provisioning.loginState == EProvisioningState.LoggedOut })
        // Both logins reached the server, yet no account was added. Those two facts together show
        // the second failure happened while handling the answer.
        assertEquals(2, posted.size)
        assertEquals(emptyList<String>(), identifiers())
    }

    @Test
    fun anAccountThatArrivesWhileTheAppRunsRegistersOnlyWhileLicensed() {
        val licence = BriaGraph.licenseController
        BriaGraph.billingCtrl.onStartCtrl()
        BriaGraph.settings.set(ESetting.FeatureSubscriptionLicensing, true)
        // A standalone Accounts, not the graph's. Registration is set up before any account
        // exists, so each added account goes through the checker as it arrives.
        val accounts = Accounts()
        accounts.initRegistration(SipPhoneAndroid(BriaGraph.application, "", SipPhoneAndroid.SipPhoneAndroidCtorOptions()),
            ILicenseChecker { licence.isLicensed }, false)
        // No Type is given, and the identifier used below starts with "Sip", so Sip is the type
        // these accounts get here.
        accounts.addOrUpdateAccount(mapOf(EAccountSetting.UserName to "bob", EAccountSetting.Domain to "example.com", EAccountSetting.Enabled to true))
        // Added while unlicensed, so the account stays Unregistered.
        assertEquals(ERegistrationState.Unregistered, accounts.accounts.single().state)
        assertFalse(licence.isLicensed)

        // the store reports a purchase (set here, among the tests only)
        BriaGraph.billingCtrl.onItemPurchasedStateChange(EBillingItem.SubscriptionLicenseMonthly, true, System.currentTimeMillis())
        // Added after the purchase, so carol registers at once. bob's state is not checked again.
        accounts.addOrUpdateAccount(mapOf(EAccountSetting.UserName to "carol", EAccountSetting.Domain to "example.com", EAccountSetting.Enabled to true))
        assertEquals(ERegistrationState.Registered, accounts.getAccount("Sip|carol|example.com")!!.state)
        // Removing carol leaves just bob, which shows that removal touches only the named account.
        accounts.removeAccount(accounts.getAccount("Sip|carol|example.com")!!)
        assertEquals(listOf("Sip|bob|example.com"), accounts.accounts.map { it.identifier })
    }

    @Test
    fun smsApiAccountsWithoutADomainAreKnownByTheirSyncServer() {
        // This account has no Domain. Its identifier uses RemoteSyncServer in the domain's place.
        val sms = """{"Type":"SmsApi","AccountName":"Sms","UserName":"alice","RemoteSyncServer":"https://one.example.com","RemoteSyncPassword":"pw"}"""
        // "one" appears only in the server host, so the copy differs just in its sync server. The
        // two identifiers stay distinct even with the same user name.
        answer = """{"accounts":[$sms,${sms.replace("one", "two")}]}"""
        logInFromTheOnboardingLink()
        assertEquals(listOf("SmsApi|alice|https://one.example.com", "SmsApi|alice|https://two.example.com"), identifiers())
    }
}
