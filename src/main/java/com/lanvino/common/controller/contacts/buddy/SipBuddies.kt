package com.lanvino.common.controller.contacts.buddy

/** The SIP accounts' buddies. */
interface SipBuddies {
    val allBuddies: List<Buddy>
    /** The SIP buddy linked to the device contact [contactId]; none are linked yet. */
    fun getSipBuddyByContactId(contactId: String): Buddy? = null
}
