package com.lanvino.common.controller.contacts.ldap

import android.os.Looper
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.SourceQuery
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class LdapModuleTest {
    private val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=example,dc=com").apply {
        setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null))
        addAdditionalBindCredentials("cn=admin", "secret")
    }).apply {
        add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example")
        for ((cn, phone) in listOf("John Smith" to "+1 555 123 4567", "Jane Doe" to "+1 555 000 1111", "Joe Bloggs" to "+1 555 222 3333")) {
            add("dn: cn=$cn,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: $cn", "sn: ${cn.split(" ")[1]}", "telephoneNumber: $phone")
        }
        startListening()
    }

    @After
    fun stop() = server.shutDown(true)

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun directorySearchReturnsTheMatchingEntriesAndNoResultsIsAnError() {
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureLdap, true); set(ESetting.LdapEnabled, true); set(ESetting.LdapSearchOnDemand, true)
            set(ESetting.LdapServer, "127.0.0.1:${server.listenPort}")
            set(ESetting.LdapUserName, "cn=admin"); set(ESetting.LdapPassword, "secret")
            set(ESetting.LdapRootDN, "dc=example,dc=com"); set(ESetting.LdapSearchBaseDN, "(objectClass=inetOrgPerson)")
            set(ESetting.LdapFilterDisplayName, true)
            set(ESetting.DisplayName, "cn"); set(ESetting.LastName, "sn"); set(ESetting.WorkPhone, "telephoneNumber")
            commitUpdates()
        }
        val phone = SipPhoneAndroid(BriaGraph.application, "", SipPhoneAndroid.SipPhoneAndroidCtorOptions())
        SipStackManagerInstanceObservable.notifyNewValue(SipStackManager(BriaGraph.application, BriaGraph.videoController,
            BriaGraph.phoneCtrl, phone, BriaGraph.settings, BriaGraph.accounts, BriaGraph.ownPresenceManager,
            BriaGraph.systemServices.audioManager, BriaGraph.mediaEncryption, BriaGraph.toaster, BriaGraph.device, BriaGraph.deviceFeatures))
        val ldap = BriaGraph.ldapModule!!

        ldap.startQueryToServer(SourceQuery.DIRECTORY, "jo")
        idleUntil { ldap.directoryItems.isNotEmpty() }
        assertEquals(listOf("Joe Bloggs", "John Smith"), ldap.directoryItems.map { it.displayName }.sorted())
        assertEquals("John Smith", ldap.getContact("+15551234567", null)?.displayName)

        val settle = System.currentTimeMillis() + 500   // the disconnect after results arrives on the looper
        idleUntil { System.currentTimeMillis() > settle }
        ldap.startQueryToServer(SourceQuery.DIRECTORY, "zz")
        idleUntil { ldap.directoryItems.isEmpty() }
        assertEquals(com.lanvino.common.R.string.tNoResults, ldap.getErrorDataString())
    }
}
