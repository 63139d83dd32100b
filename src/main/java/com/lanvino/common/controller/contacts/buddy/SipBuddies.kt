package com.lanvino.common.controller.contacts.buddy

/** The SIP accounts' buddies. */
interface SipBuddies {
    val allBuddies: List<Buddy>
}
