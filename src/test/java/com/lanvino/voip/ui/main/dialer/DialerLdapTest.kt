/*
 * Serves one entry from an LdapDirectory, points the app at it with the work-phone filter, and
 * checks that typing digits in the dialer shows that entry as a Work number.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.controller.contacts.ldap.LdapDirectory
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.shared.StartUp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialerLdapTest {
    /**
     * One entry, given as a name paired with a number.
     */
    private val directory = LdapDirectory(listOf("John Smith" to "5551234567"))

    /**
     * The directory's server is shut down after each test.
     */
    @After
    fun stop() = directory.server.shutDown(true)

    @Test
    fun ldapDirectoryRowsAppearAfterTheDebounce() {
        BriaGraph.settings.set(ESetting.FeatureDirectorySuggestions, true)
        directory.configure(ESetting.LdapFilterWorkPhone)

        val dialer = openDialer().apply { type("555") }
        // A longer wait than the default, allowing for the debounce and the LDAP round trip.
        assertTrue(StartUp.runUntil(20_000) { dialer.rows.any { it.startsWith("John Smith") } })
        assertEquals("John Smith\nWork 5551234567", dialer.rows.first { it.startsWith("John Smith") })
    }
}
