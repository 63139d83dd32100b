package com.lanvino.common.modules

/** Switches the client is built with. */
class ClientConfig(private val forceSslIgnore: Boolean = false) {
    /** Whether HTTPS certificates go unchecked whatever the settings say. */
    fun shouldForceSslIgnore() = forceSslIgnore

    /** Set for the rest of the run once the user unlocks developer mode. */
    var isDevModeAllowed = false
        private set

    fun allowDevMode() {
        isDevModeAllowed = true
    }
}
