package com.lanvino.common.modules

import android.content.pm.ApplicationInfo

/** Switches the client is built with. */
class ClientConfig(private val forceSslIgnore: Boolean = false) {
    /** Whether HTTPS certificates go unchecked whatever the settings say. */
    fun shouldForceSslIgnore() = forceSslIgnore

    /** Set for the rest of the run once the user unlocks developer mode. */
    var isDevModeAllowed = false
        private set

    /** Whether the app is a debuggable build. */
    val isDebugMode get() = (BriaGraph.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun allowDevMode() {
        isDevModeAllowed = true
    }
}
