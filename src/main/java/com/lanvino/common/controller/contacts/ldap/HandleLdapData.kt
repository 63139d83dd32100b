package com.lanvino.common.controller.contacts.ldap

import com.counterpath.sdk.pb.Ldap.onLdapDataEvent
import com.lanvino.common.controller.contacts.SourceQuery

/**
 * Stores the entries of a search and puts them in the list of the source that asked for them. The list's
 * clear signals the update (and ends the search); it is refilled at once, on the same main-thread turn.
 */
fun handleLdapData(evt: onLdapDataEvent, module: LdapModule) {
    val items = evt.entries.map {
        LdapDirectoryDataItem(it.displayName, it.firstName, it.lastName, it.softphone, it.jobTitle, it.department, it.city,
                it.workPhone, it.officePhone, it.homePhone, it.mobilePhone, it.email, it.jabber)
    }
    module.ldapDatabaseApi.addItems(items)
    val list = when (module.lastSearchedQuery?.source) {
        SourceQuery.T9 -> module.t9Items.also { module.clearT9Items() }
        SourceQuery.T9_CALL -> module.t9CallItems.also { module.clearT9CallItems() }
        SourceQuery.DIRECTORY -> module.directoryItems.also { module.clearDirectoryItems() }
        null -> return
    }
    list.addAll(items)
}
