package com.lanvino.common.modules

/** Switches the client is built with. */
class ClientConfig(private val forceSslIgnore: Boolean = false) {
    /** Whether HTTPS certificates go unchecked whatever the settings say. */
    fun shouldForceSslIgnore() = forceSslIgnore
}
