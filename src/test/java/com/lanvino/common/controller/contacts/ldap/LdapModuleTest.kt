/*
 * Drives the LDAP module against LdapDirectory's three people. The tests cover a search matching
 * two of them, a search matching none, a search under a root the directory doesn't hold, and a
 * module made by the factory that follows network state until it is destroyed. Each test
 * configures settings before it reads the module. Because results arrive asynchronously, the
 * checks poll through StartUp.runUntil.
 */
package com.lanvino.common.controller.contacts.ldap

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.BriaGraphLdapModuleFactory
import com.lanvino.voip.ui.shared.StartUp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import com.lanvino.common.controller.contacts.SourceQuery
import java.util.concurrent.TimeUnit

// The tests of a class share one BriaGraph: the network test's module of its own is made, and destroyed, before BriaGraph's.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class LdapModuleTest {
    /**
     * This is a field initialiser, so JUnit builds a new directory, on a new port, for every test
     * method. Of the three names, only "John Smith" and "Joe Bloggs" contain "jo".
     */
    private val directory = LdapDirectory(listOf("John Smith" to "+1 555 123 4567", "Jane Doe" to "+1 555 000 1111", "Joe Bloggs" to "+1 555 222 3333"))

    @After
    fun stop() = directory.server.shutDown(true)

    @Test
    fun directorySearchReturnsTheMatchingEntriesAndNoResultsIsAnError() {
        directory.configure(ESetting.LdapFilterDisplayName)
        val ldap = BriaGraph.ldapModule!!

        // With the display-name filter, "jo" matches John Smith and Joe Bloggs but not Jane Doe,
        // which is why the sorted list below holds exactly those two.
        ldap.startQueryToServer(SourceQuery.DIRECTORY, "jo")
        StartUp.runUntil { ldap.directoryItems.isNotEmpty() }
        assertEquals(listOf("Joe Bloggs", "John Smith"), ldap.directoryItems.map { it.displayName }.sorted())
        // The stored number is "+1 555 123 4567" with spaces, yet the lookup uses the digits
        // without them. This shows that the module matches the two forms to each other.
        assertEquals("John Smith", ldap.getContact("+15551234567", null)?.displayName)

        StartUp.runUntil(500) { false }   // the disconnect after results arrives on the looper
        ldap.startQueryToServer(SourceQuery.DIRECTORY, "zz")
        // "zz" matches nobody. An empty result is reported through getErrorDataString as
        // tNoResults, not just as an empty list.
        StartUp.runUntil { ldap.directoryItems.isEmpty() }
        assertEquals(com.lanvino.common.R.string.tNoResults, ldap.getErrorDataString())
    }

    @Test
    fun searchErrorEndsTheLoading() {
        directory.configure(ESetting.LdapFilterDisplayName)
        // The root DN is changed after configure, so the search runs under a base the directory
        // doesn't contain and has to end with tLdapSearchError.
        BriaGraph.settings.set(ESetting.LdapRootDN, "dc=nowhere,dc=com")
        val ldap = BriaGraph.ldapModule!!

        ldap.startQueryToServer(SourceQuery.DIRECTORY, "jo")
        assertTrue(StartUp.runUntil { ldap.getErrorDataString() == com.lanvino.common.R.string.tLdapSearchError })
        // A false isSearchProcess shows that the loading flag was cleared on the error path, not
        // left on.
        assertFalse(ldap.isSearchProcess.blockingFirst())
    }

    /**
     * Makes the shadowed ConnectivityManager report either no active network or a connected Wi-Fi
     * network. It then calls the app's network receiver directly with a connectivity intent, so
     * listeners see the change without a real broadcast.
     */
    private fun network(up: Boolean) {
        val connectivity = BriaGraph.application.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(if (!up) null else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        BriaGraph.networkStateReceiver.onReceive(BriaGraph.application, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun aNetworkBackBeforeAnySearchShowsNoLoadingAndADestroyedModuleNoLongerFollowsIt() {
        directory.configure(ESetting.LdapFilterDisplayName)
        // This module comes from the factory and is separate from BriaGraph.ldapModule. The class
        // comment above explains why this test's name sorts it to run before the module of the
        // graph is destroyed.
        val ldap = BriaGraphLdapModuleFactory()!!
        StartUp.runUntil(1000) { false }   // its network subscription is made on an io thread
        network(false)
        // The log is cleared after the network goes down, so the check below can only match the
        // Connected line caused by the network coming back.
        ShadowLog.clear()
        network(true)
        // The main looper is idled inside the poll, because the state change has to run on it
        // before the log line appears.
        assertTrue(StartUp.runUntil { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            ShadowLog.getLogsForTag("LdapModule").any { it.msg == "onStateChanged state = Connected" } })
        // A network that returns before any search has been made must not switch the loading flag
        // on.
        assertFalse(ldap.isSearchProcess.blockingFirst())

        ldap.startQueryToServer(SourceQuery.DIRECTORY, "jo")
        assertTrue(StartUp.runUntil { ldap.directoryItems.isNotEmpty() })
        // After destroy, a network loss no longer reaches the module, so the two results of the
        // "jo" search are still there when checked below.
        ldap.destroy()
        network(false)
        StartUp.runUntil(1000) { false }
        assertEquals(2, ldap.directoryItems.size)
    }
}
