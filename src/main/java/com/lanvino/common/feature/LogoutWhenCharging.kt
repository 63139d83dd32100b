package com.lanvino.common.feature

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.util.Log

/** Watches the charger being plugged in, the moment a logout on charging would happen. */
class LogoutWhenCharging(private val context: Context) {
    private var receiver: BroadcastReceiver? = null

    @Synchronized
    fun ensureStarted() {
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = Log.d(TAG, "Charger connected.")
        }
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_POWER_CONNECTED))
    }

    private companion object {
        const val TAG = "LogoutWhenCharging"
    }
}
