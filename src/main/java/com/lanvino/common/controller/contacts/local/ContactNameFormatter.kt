package com.lanvino.common.controller.contacts.local

/** A contact's name as shown: given and family name, else the company, else the display name. */
class ContactNameFormatter {
    fun format(givenName: String, familyName: String, company: String, displayName: String): String =
        "$givenName $familyName".trim().ifEmpty { company }.ifEmpty { displayName }
}
