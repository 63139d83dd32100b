package com.lanvino.common.controller.contacts.ldap

/** The directory entries received so far, kept in memory. */
class LdapDatabaseApi {
    private val items = ArrayList<LdapDirectoryDataItem>()

    /** A copy, as an ArrayList (LdapModule casts it). */
    @Synchronized fun getAllItems(): List<LdapDirectoryDataItem> = ArrayList(items)

    /** An entry received again replaces its earlier copy. */
    @Synchronized fun addItems(newItems: List<LdapDirectoryDataItem>) {
        items.removeAll(newItems.toSet())
        items.addAll(newItems)
    }

    @Synchronized fun deleteAllItems() = items.clear()
}
