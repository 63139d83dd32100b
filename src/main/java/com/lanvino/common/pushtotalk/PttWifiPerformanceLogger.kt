/*
 * Logs the Wi-Fi signal strength once, on the first ensureStarted call. The synchronized flag
 * makes later or concurrent calls do nothing, and a missing WifiManager logs null.
 */
package com.lanvino.common.pushtotalk

import android.net.wifi.WifiManager
import com.lanvino.common.util.Log

/** Logs the Wi-Fi signal level that push-to-talk audio depends on. */
class PttWifiPerformanceLogger(private val wifiManager: WifiManager?) {
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        @Suppress("DEPRECATION")
        Log.d(TAG, "Wi-Fi RSSI at start: ${wifiManager?.connectionInfo?.rssi}")
    }

    private companion object {
        const val TAG = "PttWifiPerformanceLogger"
    }
}
