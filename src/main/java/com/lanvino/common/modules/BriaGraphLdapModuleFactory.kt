/*
 * Factory function for the LDAP module. When the LDAP feature setting is on, it builds LdapModule
 * from the graph's settings, app scope, LDAP database API and network receiver. It returns
 * whatever registerForShutdown gives back after that call is given the module and
 * BriaGraphLdapModuleShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.settings.ESetting

internal object BriaGraphLdapModuleFactory : () -> LdapModule? {
    override fun invoke(): LdapModule? {
        // There is no LdapModule when the LDAP feature is disabled
        return if (BriaGraph.settings.getBool(ESetting.FeatureLdap)) {
            BriaGraph.registerForShutdown(
                LdapModule(
                    BriaGraph.settings,
                    BriaGraph.appScope,
                    BriaGraph.ldapDataBaseApi,
                    BriaGraph.networkStateReceiver
                ),
                BriaGraphLdapModuleShutdown
            )
        } else {
            null
        }
    }
}
