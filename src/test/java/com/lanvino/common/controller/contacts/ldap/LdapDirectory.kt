/*
 * Starts an in-memory LDAP directory on the loopback address, with one person entry per name and
 * number pair. It can then point the app's LDAP settings at that directory and publish a SIP stack
 * manager for the LDAP module to use. The server is built and listening as soon as the object
 * exists. configure must come after that, because it reads the port the listener was given.
 * Callers shut the server down themselves through [server].
 */
package com.lanvino.common.controller.contacts.ldap

import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import java.net.InetAddress

/** An LDAP server on 127.0.0.1 whose entries under dc=example,dc=com are [people] (full name to telephone number). */
class LdapDirectory(people: List<Pair<String, String>>) {
    val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=example,dc=com").apply {
        // Port 0 lets the operating system pick a free port, which configure later reads back
        // through listenPort, so repeated runs don't collide on a fixed port.
        setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null))
        // These bind credentials are the same user name and password that configure writes into
        // the settings.
        addAdditionalBindCredentials("cn=admin", "secret")
    }).apply {
        add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example")
        for ((cn, phone) in people) {
            // The surname is taken as the second word of the full name, so every name needs at
            // least two words. "John Smith" gives sn Smith, while a one-word name would throw
            // IndexOutOfBoundsException.
            add("dn: cn=$cn,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: $cn", "sn: ${cn.split(" ")[1]}", "telephoneNumber: $phone")
        }
        startListening()
    }

    /** Points the app's LDAP settings at this server, searched on demand through [filter], and hands the LDAP module an SDK. */
    fun configure(filter: ESetting) {
        // All values go into one transaction, so they are applied together at commitUpdates rather
        // than one setting at a time.
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureLdap, true); set(ESetting.LdapEnabled, true); set(ESetting.LdapSearchOnDemand, true)
            set(ESetting.LdapServer, "127.0.0.1:${server.listenPort}")
            set(ESetting.LdapUserName, "cn=admin"); set(ESetting.LdapPassword, "secret")
            set(ESetting.LdapRootDN, "dc=example,dc=com"); set(ESetting.LdapSearchBaseDN, "(objectClass=inetOrgPerson)")
            set(filter, true)
            set(ESetting.DisplayName, "cn"); set(ESetting.LastName, "sn"); set(ESetting.WorkPhone, "telephoneNumber")
            commitUpdates()
        }
        // A fresh phone object is the only new part. The SipStackManager built around it reuses
        // the graph's existing controllers, and notifyNewValue hands it to whoever observes the
        // instance.
        val phone = SipPhoneAndroid(BriaGraph.application, "", SipPhoneAndroid.SipPhoneAndroidCtorOptions())
        SipStackManagerInstanceObservable.notifyNewValue(SipStackManager(BriaGraph.application, BriaGraph.videoController,
            BriaGraph.phoneCtrl, phone, BriaGraph.settings, BriaGraph.accounts, BriaGraph.ownPresenceManager,
            BriaGraph.systemServices.audioManager, BriaGraph.mediaEncryption, BriaGraph.toaster, BriaGraph.device, BriaGraph.deviceFeatures))
    }
}
