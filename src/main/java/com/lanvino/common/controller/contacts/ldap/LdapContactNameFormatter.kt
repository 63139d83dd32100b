package com.lanvino.common.controller.contacts.ldap

/** The name shown for an LDAP entry: its display name, else first and last names. */
class LdapContactNameFormatter {
    fun formatNameForDisplay(item: LdapDirectoryDataItem): CharSequence =
        item.displayName.ifBlank { listOf(item.firstName, item.lastName).filter { it.isNotBlank() }.joinToString(" ") }
}
