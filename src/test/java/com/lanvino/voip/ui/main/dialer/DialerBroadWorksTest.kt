/*
 * Runs a local HTTP server in place of the XSI service: the Enterprise directory returns two
 * entries, Personal returns an empty one, and any other path, or any request while failing is set,
 * gets a 500 with no body. broadWorks points the app's settings at that server. The test then
 * types into the dialer and checks the suggestion rows, first while the search runs and then after
 * it answers or fails.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.StartUp
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

/** BroadWorks directory suggestions in the dialer: asked of the XSI server after the debounce, shown under the local ones. */
@RunWith(RobolectricTestRunner::class)
class DialerBroadWorksTest {
    /**
     * Stop actions collected while servers are started and run after each test.
     */
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun stop() = stops.forEach { it() }

    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    @Volatile private var failing = false

    private fun xsiServer(): String {
        // Port 0 lets the system pick a free port, read back for the returned URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                failing -> null
                path.endsWith("/directories/Enterprise") -> """<Enterprise xmlns="http://schema.broadsoft.com/xsi"><enterpriseDirectory>
                    <directoryDetails><firstName>Bob</firstName><lastName>Stone</lastName><number>5550001</number></directoryDetails>
                    <directoryDetails><firstName>Eve</firstName><lastName>Marsh</lastName><number>7770002</number></directoryDetails>
                    </enterpriseDirectory></Enterprise>"""
                path.endsWith("/directories/Personal") -> "<Personal xmlns=\"http://schema.broadsoft.com/xsi\"/>"
                else -> null
            }
            val bytes = (body ?: "").toByteArray()
            // A length of -1 means no body, so a failure is a bare 500.
            exchange.sendResponseHeaders(if (body == null) 500 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        stops += { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun broadWorks(xsiUrl: String) = BriaGraph.settings.startTransaction().apply {
        set(ESetting.FeatureDirectorySuggestions, true); set(ESetting.FeatureBroadWorks, true); set(ESetting.BroadWorksEnabled, true)
        set(ESetting.BroadWorksXsiUrl, xsiUrl); set(ESetting.BroadWorksUserName, "alice"); set(ESetting.BroadWorksPassword, "secret")
        // All the settings take effect together in one commit.
        commitUpdates()
    }

    @Test
    fun broadWorksDirectoryRowsAppearAfterTheDebounceAndAServerErrorShowsNoResults() {
        broadWorks(xsiServer())
        val dialer = openDialer().apply { type("555") }
        assertTrue(StartUp.runUntil { dialer.rows.isNotEmpty() })
        // Before the server answers: no local match, the directory header, and a searching
        // placeholder.
        assertEquals(listOf(dialer.getString(R.string.tNoMatchesFound), dialer.getString(R.string.tDialerDirectory),
            dialer.getString(R.string.tDialerSearching)), dialer.rows)
        // The server returns both entries, but the rows settle at three, with Bob's entry in place
        // of the placeholder.
        assertTrue(StartUp.runUntil { dialer.rows.size == 3 && dialer.rows[2].startsWith("Bob") })
        // A row is the full name, a newline, then the number's type and the number.
        assertEquals("Bob Stone\nWork 5550001", dialer.rows[2])

        failing = true
        // Typing makes the query 5550, which starts a new search while the server now fails every
        // request.
        dialer.type("0")
        val noResults = dialer.getString(R.string.tNoResults)
        assertTrue(StartUp.runUntil { dialer.rows.lastOrNull() == noResults })
    }
}
