package com.lanvino.common.controller.im.v2

/** An XMPP address; [userAtDomain] is its bare form, without the resource. */
class Jid(val userAtDomain: String) {
    companion object {
        fun fromString(jid: String) = Jid(jid.substringBefore('/'))
    }
}
