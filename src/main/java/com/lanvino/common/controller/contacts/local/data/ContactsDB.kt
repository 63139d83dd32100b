package com.lanvino.common.controller.contacts.local.data

/** The app's own data about device contacts. */
class ContactsDB {
    /** A softphone address the app keeps for the device contact [contactId]. */
    data class Softphone(val contactId: String, val softphone: String)
}
