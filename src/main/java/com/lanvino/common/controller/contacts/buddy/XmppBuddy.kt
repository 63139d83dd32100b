package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey

/** A roster entry of an XMPP account; [key] names the account by its identifier. */
class XmppBuddy(
    val key: XmppChatParticipantKey,
    val vCard: VCard,
    override val formattedNames: FormattedNames,
    override val presence: BuddyPresence = BuddyPresence(null)
) : Buddy {
    val buddyKey: String get() = BuddyKeyUtils.getNewBuddyKey(key)
}
