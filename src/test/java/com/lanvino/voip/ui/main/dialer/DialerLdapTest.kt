package com.lanvino.voip.ui.main.dialer

import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.voip.ui.shared.StartUp
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DialerLdapTest {
    private val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=example,dc=com").apply {
        setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null))
        addAdditionalBindCredentials("cn=admin", "secret")
    }).apply {
        add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example")
        add("dn: cn=John Smith,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: John Smith", "sn: Smith", "telephoneNumber: 5551234567")
        startListening()
    }

    @After
    fun stop() = server.shutDown(true)

    @Test
    fun ldapDirectoryRowsAppearAfterTheDebounce() {
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureDirectorySuggestions, true)
            set(ESetting.FeatureLdap, true); set(ESetting.LdapEnabled, true); set(ESetting.LdapSearchOnDemand, true)
            set(ESetting.LdapServer, "127.0.0.1:${server.listenPort}")
            set(ESetting.LdapUserName, "cn=admin"); set(ESetting.LdapPassword, "secret")
            set(ESetting.LdapRootDN, "dc=example,dc=com"); set(ESetting.LdapSearchBaseDN, "(objectClass=inetOrgPerson)")
            set(ESetting.LdapFilterWorkPhone, true)
            set(ESetting.DisplayName, "cn"); set(ESetting.LastName, "sn"); set(ESetting.WorkPhone, "telephoneNumber")
            commitUpdates()
        }
        val phone = SipPhoneAndroid(BriaGraph.application, "", SipPhoneAndroid.SipPhoneAndroidCtorOptions())
        SipStackManagerInstanceObservable.notifyNewValue(SipStackManager(BriaGraph.application, BriaGraph.videoController,
            BriaGraph.phoneCtrl, phone, BriaGraph.settings, BriaGraph.accounts, BriaGraph.ownPresenceManager,
            BriaGraph.systemServices.audioManager, BriaGraph.mediaEncryption, BriaGraph.toaster, BriaGraph.device, BriaGraph.deviceFeatures))

        val dialer = openDialer().apply { type("555") }
        assertTrue(StartUp.runUntil(20_000) { dialer.rows.any { it.startsWith("John Smith") } })
        assertEquals("John Smith\nWork 5551234567", dialer.rows.first { it.startsWith("John Smith") })
    }
}
