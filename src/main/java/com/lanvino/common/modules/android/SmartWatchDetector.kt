/*
 * Decides on start() whether the device is itself a watch or has one of the listed watch companion
 * apps installed. The answer is kept in watchDetected, which stays false until start() runs.
 */
package com.lanvino.common.modules.android

import android.content.pm.PackageManager
import com.lanvino.common.util.Log

/** Detects whether a smart watch companion is installed. */
class SmartWatchDetector(private val packageManager: PackageManager) {
    @Volatile
    var watchDetected = false
        private set

    fun start() {
        watchDetected = packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH) ||
            COMPANION_PACKAGES.any { isInstalled(it) }
        Log.d(TAG, "Smart watch detected: $watchDetected")
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so catching
     * it is how the method answers false.
     */
    private fun isInstalled(packageName: String) = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private companion object {
        const val TAG = "SmartWatchDetector"
        val COMPANION_PACKAGES = listOf("com.google.android.wearable.app", "com.samsung.android.app.watchmanager")
    }
}
