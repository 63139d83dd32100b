/*
 * Tests BroadWorksConnectionManager against a local JDK HttpServer that logs each request and
 * answers 200 or 401 depending on the Basic credentials it receives. Each test sets which user
 * names the server accepts and calls a create, set or delete method with the server's base URL. It
 * then checks resultOK and the exact list of logged requests, which shows whether a refused
 * request was sent again, with which method and under which user.
 */
package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BroadWorksConnectionManagerTest {
    /** Requests as "METHOD path user"; the server takes only [accepted] users' Basic credentials with password "pw". */
    private val seen = mutableListOf<String>()
    private var accepted = setOf("alice@example.com")
    /**
     * Port 0 lets the system choose a free port, which is read back below to build the base URL.
     * JUnit makes a new instance for each test, so each test gets its own server, log and accepted
     * set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            // A request with no Authorization header becomes user "" with password "". No accepted
            // set here contains "", so such a request gets 401.
            val (user, password) = auth?.let { String(Base64.getDecoder().decode(it)).split(":", limit = 2) } ?: listOf("", "")
            ex.requestBody.readBytes()
            // Only the part of the path after "/services/" is logged, or the whole path if that
            // marker is absent, followed by the user name the credentials carried.
            seen += "${ex.requestMethod} ${ex.requestURI.path.substringAfter("/services/")} $user"
            val ok = user in accepted && password == "pw"
            // A length of -1 tells HttpServer that the response has no body, so the status code
            // alone carries the result.
            ex.sendResponseHeaders(if (ok) 200 else 401, -1)
            ex.close()
        }
        start()
    }
    private val xsi = "http://127.0.0.1:${server.address.port}"

    init {
        // The stored password is the "pw" the server requires, so whether a request passes depends
        // only on the user name it sends.
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureBroadWorks, true)
            set(ESetting.BroadWorksUserName, "alice@example.com")
            set(ESetting.BroadWorksPassword, "pw")
        }.commitUpdates()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun putAndPostSendTheStoredCredentialsAndA401RetryKeepsItsMethod() {
        val m = BroadWorksConnectionManager
        assertTrue(m.createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation("100"), "alice@example.com", xsi).resultOK)
        assertTrue(m.setBroadWorksAnywhere(BroadWorksAnywhere(), "alice@example.com", xsi).resultOK)
        assertEquals(listOf("POST BroadWorksAnywhere/Location alice@example.com", "PUT BroadWorksAnywhere alice@example.com"), seen)

        // a server that takes the user without its domain: the retry is a PUT as well
        seen.clear(); accepted = setOf("alice")
        assertTrue(m.setBroadWorksAnywhereLocation(BroadWorksAnywhereLocation("200"), "alice@example.com", xsi, "100").resultOK)
        assertEquals(listOf("PUT BroadWorksAnywhere/Location/100 alice@example.com", "PUT BroadWorksAnywhere/Location/100 alice"), seen)

        // refused twice: reported as not done, and no GET stands in for it
        seen.clear(); accepted = emptySet()
        assertFalse(m.createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation("300"), "alice@example.com", xsi).resultOK)
        // Exactly two requests, both POST: nothing more is sent after the second 401.
        assertEquals(listOf("POST", "POST"), seen.map { it.substringBefore(" ") })
    }

    @Test
    fun aDeleteRefusedOnceIsRetriedAsADelete() {
        // Only the short name is accepted, so the first DELETE is refused and the second one
        // passes.
        accepted = setOf("alice")
        assertTrue(BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation("alice@example.com", xsi, "100").resultOK)
        assertEquals(listOf("DELETE BroadWorksAnywhere/Location/100 alice@example.com", "DELETE BroadWorksAnywhere/Location/100 alice"), seen)
    }
}
