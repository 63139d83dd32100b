/*
 * Holds a device contact and the sorted result of loading contacts. Also holds the functions that
 * order and group contacts by their formatted name.
 */
package com.lanvino.common.androidcontacts

import android.net.Uri
import com.lanvino.common.customelements.internal.views.indexer.Sections

/** A contact of the device's address book. */
class AndroidContact(val id: Long, val displayName: String) {
    var givenName = ""
    var familyName = ""
    var company = ""
    /**
     * Starts as the display name. DataTableLoader replaces it once name parts have been read.
     */
    var formattedName = displayName
    var avatarUri: Uri? = null
    val contactId get() = id.toString()
    val nameForDisplay get() = formattedName
    val nameForSorting get() = ContactSortKey(this)
}

class SortedAndroidContacts(val sorted: List<AndroidContact>, val byId: Map<Long, AndroidContact>, val sections: Sections) {
    /**
     * The same contacts keyed by the id as a string, built on first use.
     */
    val contactsMap by lazy { byId.mapKeys { it.key.toString() } }
}

object ContactSortKey : (AndroidContact) -> String {
    override fun invoke(contact: AndroidContact) = contact.formattedName
}

object ContactSectionLabel : (AndroidContact) -> String {
    /**
     * An empty name or one starting with a non-letter goes under "#". For example, "anna" gives
     * "A" and "42 Street" gives "#".
     */
    override fun invoke(contact: AndroidContact) =
        contact.formattedName.firstOrNull()?.takeIf { it.isLetter() }?.uppercase() ?: "#"
}
