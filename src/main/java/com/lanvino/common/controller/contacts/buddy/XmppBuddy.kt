package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.settings.branding.EAccountType

/** A roster entry of an XMPP account. */
class XmppBuddy(val key: XmppChatParticipantKey, val vCard: VCard, override val formattedNames: FormattedNames) : Buddy {
    val buddyKey: String get() = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, key.accountIdentifier, key.remoteAddress)
}
