package com.lanvino.common.modules.android

import android.net.TrafficStats
import android.os.Process
import com.lanvino.common.util.Log

/** Logs the bytes the app has sent and received. */
class NetworkTrafficMonitor {
    fun startLogging() {
        val uid = Process.myUid()
        Log.d(TAG, "Traffic: rx=${TrafficStats.getUidRxBytes(uid)} tx=${TrafficStats.getUidTxBytes(uid)}")
    }

    private companion object {
        const val TAG = "NetworkTrafficMonitor"
    }
}
