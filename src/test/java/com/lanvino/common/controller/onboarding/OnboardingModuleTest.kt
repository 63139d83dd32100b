/*
 * Tests device registration against a local HTTP endpoint whose status and body the test sets
 * through answer. The endpoint records the method and body of each request. An observer on the
 * onboarding module feeds its results into a queue, and registerAndWait drains that queue. A
 * failed attempt followed by a successful one shows that only the success stores the phone id and
 * marks onboarding complete.
 */
package com.lanvino.common.controller.onboarding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.shared.StartUp
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OnboardingModuleTest {
    private val requests = LinkedBlockingQueue<String>()
    /**
     * The status code and body the handler returns. It is a var so the test can switch between the
     * failure answer and the XML success answer before each registration.
     */
    private var answer = 200 to "<register><phoneId>device-42</phoneId></register>"
    /**
     * Port 0 picks a free port, which the test reads back from server.address when it builds the
     * URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/register") { exchange ->
            requests.add(exchange.requestMethod + " " + exchange.requestBody.readBytes().decodeToString())
            val body = answer.second.toByteArray()
            // The length sent in the headers is the byte count of the body written next. Closing
            // the stream through use completes the exchange.
            exchange.sendResponseHeaders(answer.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private val results = LinkedBlockingQueue<Boolean>()

    /** The result of one registration; a failed one reports twice (the failed request, then the stream it left out). */
    private fun registerAndWait(): Boolean {
        BriaGraph.onboardingModule.registerDevice()
        // The main looper is idled so any work that registerDevice posts there gets to run.
        ShadowLooper.idleMainLooper()
        // poll with a timeout, followed by !!, makes a missing report fail the test after 10
        // seconds instead of blocking it.
        val result = results.poll(10, TimeUnit.SECONDS)!!
        if (!result) assertFalse(results.poll(10, TimeUnit.SECONDS)!!)
        return result
    }

    @Test
    fun deviceRegistrationStoresThePhoneIdAndAFailedOneStoresNothing() {
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeaturePush, true)
            set(ESetting.FeatureDeviceRegistration, true)
            set(ESetting.DeviceRegistrationUrl, "http://127.0.0.1:${server.address.port}/register")
            commitUpdates()
        }
        // The observer is attached after the settings are committed and before the first
        // registration, so both results reach the queue.
        BriaGraph.onboardingModule.getObservable().attachObserver(object : OnboardingModule.IObserver {
            override fun onRegisterDeviceResult(result: Boolean) { results.add(result) }
            override fun onLoginError(errorMessage: String) {}
            override fun onReloadWebView(url: String) {}
        })
        answer = 500 to "down"
        assertFalse(registerAndWait())
        assertFalse(BriaGraph.settings.getBool(ESetting.RegisterOnboardingComplete))

        answer = 200 to "<register><phoneId>device-42</phoneId></register>"
        assertTrue(registerAndWait())
        // last() is the request from the successful attempt: a POST whose body is XML.
        assertTrue(requests.last().startsWith("POST <"))
        // The phone id from the answer, "device-42", ends up stored as the provisioning password.
        assertEquals("device-42", BriaGraph.settings.getStr(ESetting.ProvisioningPassword))
        assertTrue(StartUp.runUntil { BriaGraph.settings.getBool(ESetting.RegisterOnboardingComplete) })   // stored after the report
    }
}
