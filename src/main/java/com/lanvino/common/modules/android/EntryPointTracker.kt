package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/** Notes which components started the process (activities, receivers, services). */
object EntryPointTracker {
    private const val TAG = "EntryPointTracker"
    private val entryPoints = mutableListOf<String>()

    @JvmStatic
    fun track(entryPoint: String) {
        synchronized(entryPoints) { entryPoints.add(entryPoint) }
    }

    /** Logs it when the process was started by no tracked component. */
    @JvmStatic
    fun trackUnknownEntryPoints() {
        synchronized(entryPoints) {
            if (entryPoints.isEmpty()) Log.w(TAG, "Process started from an unknown entry point.")
            else Log.d(TAG, "Entry points: $entryPoints")
        }
    }
}
