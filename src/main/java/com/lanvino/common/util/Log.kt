package com.lanvino.common.util

import android.content.Context
import com.lanvino.common.controller.settings.branding.ELoggingLevel
import java.io.File

/**
 * The app's log: Android's log under the app's tags. Messages without a tag go under [DEFAULT_TAG].
 */
object Log {
    private const val DEFAULT_TAG = "Lanvino"

    /** At the Basic level (the setting's default) verbose and debug lines are left out. */
    @Volatile private var loggingLevel: ELoggingLevel? = null
    private val detailed get() = loggingLevel != ELoggingLevel.Basic

    @JvmStatic fun setLoggingLevel(level: ELoggingLevel) { loggingLevel = level }

    /** Where the SDK writes the message of a fatal error. */
    @JvmStatic fun getFatalMessageFilePath(context: Context): String = File(context.filesDir, "fatal_message.txt").path

    /** A line of the SDK's log, with the SDK's level (1 error .. 5 verbose). */
    @JvmStatic fun logNative(level: Int, source: String, message: String) {
        val priority = when (level) { 1 -> android.util.Log.ERROR; 2 -> android.util.Log.WARN; 3 -> android.util.Log.INFO; else -> android.util.Log.DEBUG }
        if (priority >= android.util.Log.INFO || detailed) android.util.Log.println(priority, source, message)
    }

    @JvmStatic fun v(message: String) { if (detailed) android.util.Log.v(DEFAULT_TAG, message) }
    @JvmStatic fun v(tag: String, message: String) { if (detailed) android.util.Log.v(tag, message) }

    @JvmStatic fun d(message: String) { if (detailed) android.util.Log.d(DEFAULT_TAG, message) }
    @JvmStatic fun d(tag: String, message: String) { if (detailed) android.util.Log.d(tag, message) }

    @JvmStatic fun i(message: String) { android.util.Log.i(DEFAULT_TAG, message) }
    @JvmStatic fun i(tag: String, message: String?) { android.util.Log.i(tag, message.toString()) }

    @JvmStatic fun w(message: String) { android.util.Log.w(DEFAULT_TAG, message) }
    @JvmStatic fun w(tag: String, message: String) { android.util.Log.w(tag, message) }
    @JvmStatic fun w(tag: String, message: String, exception: Throwable?) { android.util.Log.w(tag, message, exception) }

    @JvmStatic fun e(message: String) { android.util.Log.e(DEFAULT_TAG, message) }
    @JvmStatic fun e(message: String, exception: Throwable?) { android.util.Log.e(DEFAULT_TAG, message, exception) }
    @JvmStatic fun e(tag: String, message: String?) { android.util.Log.e(tag, message.toString()) }
    @JvmStatic fun e(tag: String, message: String, exception: Throwable?) { android.util.Log.e(tag, message, exception) }

    /** An operation failed with [exception]. */
    @JvmStatic fun fail(tag: String, exception: Throwable) { android.util.Log.e(tag, "Failure: $exception", exception) }
    @JvmStatic fun fail(tag: String, message: String, exception: Throwable) { android.util.Log.e(tag, "Failure: $message", exception) }

    /** A state the code should never reach. */
    @JvmStatic fun bug(tag: String, message: String) { android.util.Log.e(tag, "Bug: $message") }

    /** An exception worth reporting, not a failure. */
    @JvmStatic fun forTelemetry(tag: String, exception: Throwable) { android.util.Log.w(tag, "Telemetry: $exception", exception) }

    /** Detail for debugging, logged at debug, info and warning level. */
    @JvmStatic fun inDebug(tag: String, message: String) { android.util.Log.d(tag, message) }
    @JvmStatic fun iInDebug(tag: String, message: String) { android.util.Log.i(tag, message) }
    @JvmStatic fun wInDebug(tag: String, message: String) { android.util.Log.w(tag, message) }
}
