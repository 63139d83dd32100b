package com.lanvino.common.controller.contacts.ldap

/** A directory entry: each field holds the value of the attribute the settings name for it, or "". */
data class LdapDirectoryDataItem(
    val displayName: String, val firstName: String, val lastName: String, val softphone: String,
    val jobTitle: String, val department: String, val city: String, val businessPhoneNumber: String,
    val officePhoneNumber: String, val homePhoneNumber: String, val mobile: String,
    val emailAddress: String, val jabber: String
) {
    fun uniqueIdentifier() = displayName
}
