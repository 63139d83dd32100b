package com.lanvino.common.controller.contacts.buddy

/** XMPP peers' requests to add the user; the roster an accepted one joins is given after creation. */
class BuddyRequests {
    @Volatile
    var xmppBuddies: (() -> XmppBuddies)? = null
        private set

    fun additionalInit(xmppBuddies: () -> XmppBuddies) {
        this.xmppBuddies = xmppBuddies
    }
}
