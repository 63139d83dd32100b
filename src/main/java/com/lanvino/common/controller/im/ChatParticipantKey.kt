/*
 * Chat-party keys pair an account identifier with a remote address and move between components in
 * a Bundle under two fixed keys.
 */
package com.lanvino.common.controller.im

import android.os.Bundle

/** A chat party as seen from one account. */
sealed class ChatParticipantKey {
    abstract val accountIdentifier: String
    abstract val remoteAddress: String
}

data class XmppChatParticipantKey(override val accountIdentifier: String, override val remoteAddress: String) : ChatParticipantKey()

data class SipChatParticipantKey(override val accountIdentifier: String, override val remoteAddress: String) : ChatParticipantKey()

private const val ACCOUNT = "ACCOUNT"
private const val ADDRESS = "ADDRESS"

/**
 * Both kinds use the same two keys, so a bundle does not record which kind it holds.
 */
fun toBundle(key: XmppChatParticipantKey) = Bundle().apply { putString(ACCOUNT, key.accountIdentifier); putString(ADDRESS, key.remoteAddress) }

fun toBundle(key: SipChatParticipantKey) = Bundle().apply { putString(ACCOUNT, key.accountIdentifier); putString(ADDRESS, key.remoteAddress) }

object ChatParticipantBundler {
    /**
     * A null bundle or a missing entry gives an empty string, so fromBundle(null) yields a key
     * whose two fields are both empty.
     */
    fun fromBundle(bundle: Bundle?) = XmppChatParticipantKey(bundle?.getString(ACCOUNT).orEmpty(), bundle?.getString(ADDRESS).orEmpty())

    fun fromBundleSip(bundle: Bundle?) = SipChatParticipantKey(bundle?.getString(ACCOUNT).orEmpty(), bundle?.getString(ADDRESS).orEmpty())
}
