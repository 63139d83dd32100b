package com.lanvino.common.controller.im

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.branding.EAccountType

/** Buddy keys name a remote party as seen from one account: "<account type>|<account user@domain>|<remote address>". */
object BuddyKeyUtils {
    fun getNewBuddyKey(type: EAccountType, accountUserAtDomain: String, remoteAddress: String) = "${type.name}|$accountUserAtDomain|$remoteAddress"

    fun getImAdressFromNewBuddyKey(buddyKey: String): String? = buddyKey.split('|').takeIf { it.size == 3 }?.get(2)

    fun getNewBuddyKey(buddy: XmppBuddy) = buddy.buddyKey

    /** The key of a roster buddy, whose account is named by its identifier ("Xmpp|alice|example.org"). */
    fun getNewBuddyKey(key: XmppChatParticipantKey) = getNewBuddyKey(EAccountType.Xmpp, userAtDomain(key.accountIdentifier), key.remoteAddress)

    /** The user@domain of an account identifier; another form is taken as it is. */
    private fun userAtDomain(accountIdentifier: String) =
        accountIdentifier.split('|').takeIf { it.size == 3 }?.let { (_, user, domain) -> "$user@$domain" } ?: accountIdentifier
}
