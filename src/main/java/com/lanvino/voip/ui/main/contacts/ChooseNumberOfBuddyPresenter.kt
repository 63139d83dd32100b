/*
 * Loads the numbers a buddy can be called at. init stores the key and fills numbers, from the
 * key's remote address for a SIP buddy or from the vCard of the matching XMPP buddy. Its Boolean
 * result tells whether anything usable was found. getPhoneNumber maps a chosen number back to its
 * vCard entry.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter

/** The numbers of one buddy: an XMPP buddy's vCard numbers, a SIP buddy's address. */
class ChooseNumberOfBuddyPresenter : AbstractKotlinPresenter() {
    var buddyKey: ChatParticipantKey? = null
    var buddy: Buddy? = null
    var numbers: List<String> = emptyList()

    fun init(key: ChatParticipantKey, isSipBuddy: Boolean): Boolean {
        buddyKey = key
        if (isSipBuddy) {
            // The address is listed even when empty, and init then returns false.
            numbers = listOf(key.remoteAddress)
            return key.remoteAddress.isNotEmpty()
        }
        // The key is rebuilt as an XMPP key to look the buddy up. No buddy, or one that is not an
        // XmppBuddy, returns false and leaves buddy and numbers as they were.
        val found = BriaGraph.xmppBuddies.getBuddyByNewKey(BuddyKeyUtils.getNewBuddyKey(XmppChatParticipantKey(key.accountIdentifier, key.remoteAddress))) as? XmppBuddy ?: return false
        buddy = found
        numbers = found.vCard.phoneList.map { it.number }
        return true
    }

    companion object {
        /**
         * Returns the first vCard entry whose number matches exactly; null for a null or non-XMPP
         * buddy.
         */
        fun getPhoneNumber(number: String, buddy: Buddy?): VCardPhoneNumber? =
            (buddy as? XmppBuddy)?.vCard?.phoneList?.find { it.number == number }
    }
}
