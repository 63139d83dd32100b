/*
 * Reaches the platform's system services through the given context. Each property is a getter, so
 * every read asks the context again instead of holding a reference. A service the device does not
 * offer comes back as null.
 */
package com.lanvino.common.modules.android

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ClipboardManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager

/** The Android system services the app uses. */
class SystemServices(private val context: Context) {
    val activityManager get() = context.getSystemService(ActivityManager::class.java)
    val audioManager get() = context.getSystemService(AudioManager::class.java)
    val clipboardManager get() = context.getSystemService(ClipboardManager::class.java)
    val locationManager get() = context.getSystemService(LocationManager::class.java)
    val usageStatsManager get() = context.getSystemService(UsageStatsManager::class.java)
}
