package com.lanvino.common.controller.contacts.buddy

/** A list of buddies, by buddy key. */
interface Buddies {
    fun getBuddyByNewKey(buddyKey: String): Buddy?
}
