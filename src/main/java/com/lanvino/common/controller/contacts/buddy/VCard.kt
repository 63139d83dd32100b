/*
 * Holds the details an XMPP buddy's vCard gives.
 */
package com.lanvino.common.controller.contacts.buddy

/** The card an XMPP buddy publishes. */
class VCard(
    val phoneList: MutableList<VCardPhoneNumber> = mutableListOf(),
    val softphone: String = "",
    val collab: String = "",
    val url: String = "",
    val company: String = "",
    val emails: List<String> = emptyList()
) {
    /**
     * Returns the same mutable list, so changes through either name are shared.
     */
    val phoneNumbers get() = phoneList
}
