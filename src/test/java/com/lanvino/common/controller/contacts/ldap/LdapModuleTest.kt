package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.shared.StartUp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.SourceQuery

@RunWith(RobolectricTestRunner::class)
class LdapModuleTest {
    private val directory = LdapDirectory(listOf("John Smith" to "+1 555 123 4567", "Jane Doe" to "+1 555 000 1111", "Joe Bloggs" to "+1 555 222 3333"))

    @After
    fun stop() = directory.server.shutDown(true)

    @Test
    fun directorySearchReturnsTheMatchingEntriesAndNoResultsIsAnError() {
        directory.configure(ESetting.LdapFilterDisplayName)
        val ldap = BriaGraph.ldapModule!!

        ldap.startQueryToServer(SourceQuery.DIRECTORY, "jo")
        StartUp.runUntil { ldap.directoryItems.isNotEmpty() }
        assertEquals(listOf("Joe Bloggs", "John Smith"), ldap.directoryItems.map { it.displayName }.sorted())
        assertEquals("John Smith", ldap.getContact("+15551234567", null)?.displayName)

        StartUp.runUntil(500) { false }   // the disconnect after results arrives on the looper
        ldap.startQueryToServer(SourceQuery.DIRECTORY, "zz")
        StartUp.runUntil { ldap.directoryItems.isEmpty() }
        assertEquals(com.lanvino.common.R.string.tNoResults, ldap.getErrorDataString())
    }
}
