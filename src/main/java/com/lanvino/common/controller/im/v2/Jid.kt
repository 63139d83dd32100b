package com.lanvino.common.controller.im.v2

/** An XMPP address; [userAtDomain] is its bare form, without the resource. Addresses of one form are equal. */
open class Jid(val userAtDomain: String) {
    override fun equals(other: Any?) = other is Jid && other.javaClass == javaClass && other.userAtDomain == userAtDomain

    override fun hashCode() = userAtDomain.hashCode()

    override fun toString() = userAtDomain

    companion object {
        fun fromString(jid: String) = Jid(jid.substringBefore('/'))
    }
}

/** Stands for no address. */
class InvalidJid : Jid("")
