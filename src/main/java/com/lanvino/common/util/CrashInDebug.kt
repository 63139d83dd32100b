package com.lanvino.common.util

/** Reports a state that should never happen; a release build logs it and carries on. */
object CrashInDebug {
    @JvmStatic fun bug(tag: String, message: String) = Log.bug(tag, message)
}
