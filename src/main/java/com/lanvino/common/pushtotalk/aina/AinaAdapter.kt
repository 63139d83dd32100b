package com.lanvino.common.pushtotalk.aina

import android.bluetooth.BluetoothManager
import com.lanvino.common.util.Log

/** Adapter for Aina push-to-talk accessories: started once, it looks for a paired Aina device. */
class AinaAdapter(private val bluetoothManager: BluetoothManager?) {
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        val paired = try {
            bluetoothManager?.adapter?.bondedDevices?.any { it.name?.startsWith("APTT") == true } ?: false
        } catch (e: SecurityException) {
            false
        }
        Log.d(TAG, "Aina device paired: $paired")
    }

    private companion object {
        const val TAG = "AinaAdapter"
    }
}
