/*
 * Shutdown callback for the LDAP module that only writes an info log line and does nothing with
 * the module.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.util.Log

object BriaGraphLdapModuleShutdown : (LdapModule) -> Unit {
    override fun invoke(module: LdapModule) {
        Log.i(TAG, "LdapModule is no longer alive")
    }

    private const val TAG = "BriaGraphLdapModuleShutdown"
}
