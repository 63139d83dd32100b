package com.lanvino.common.util

object SipAddressUtils {
    /** "user@domain" gives "user"; an address without '@' is returned as it is. */
    @JvmStatic fun removeDomain(address: String): String = address.substringBefore('@')
}
