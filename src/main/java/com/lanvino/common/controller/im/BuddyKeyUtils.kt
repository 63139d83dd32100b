package com.lanvino.common.controller.im

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.branding.EAccountType

/** Buddy keys name a remote party as seen from one account: "<account type>|<account user@domain>|<remote address>". */
object BuddyKeyUtils {
    fun getNewBuddyKey(type: EAccountType, accountUserAtDomain: String, remoteAddress: String) = "${type.name}|$accountUserAtDomain|$remoteAddress"

    fun getImAdressFromNewBuddyKey(buddyKey: String): String? = buddyKey.split('|').takeIf { it.size == 3 }?.get(2)

    fun getNewBuddyKey(buddy: XmppBuddy) = buddy.buddyKey
}
