/*
 * Registers one receiver for the charger-connected broadcast. On each broadcast it reads
 * FeatureLogoutWhenCharging and, when that is true, asks the launcher support to log out.
 */
package com.lanvino.common.feature

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.authentication.ThirdPartyLauncherSupport
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log

/** Plugging in the charger logs out as a launcher's LOGOUT does, while FeatureLogoutWhenCharging is on. */
class LogoutWhenCharging(
    private val context: Context,
    private val settings: ISettingsReader<ESetting>,
    private val launcherSupport: ThirdPartyLauncherSupport
) {
    private var receiver: BroadcastReceiver? = null

    @Synchronized
    fun ensureStarted() {
        // A second or concurrent call finds the receiver set and returns, so there is only one
        // registration.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "Charger connected.")
                // The setting is read on every broadcast, so turning it on or off takes effect
                // without restarting. The log line is written even when the setting is off.
                if (settings.getBool(ESetting.FeatureLogoutWhenCharging)) launcherSupport.logOut()
            }
        }
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_POWER_CONNECTED))
    }

    private companion object {
        const val TAG = "LogoutWhenCharging"
    }
}
