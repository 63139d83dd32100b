package com.lanvino.common.controller.license

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log

/**
 * The licence is a purchased subscription while subscription licensing is on; nothing else grants it.
 * [isSubscribed] asks billing whether a subscription is purchased.
 */
class LicenseController(private val settings: ISettingsReader<ESetting>, private val isSubscribed: () -> Boolean) : ILicenseCtrlActions {
    override val isLicensed: Boolean
        get() = settings.getBool(ESetting.FeatureSubscriptionLicensing) && isSubscribed()

    fun onStartCtrl() {
        Log.d(TAG, "onStartCtrl, licensed: $isLicensed")
    }

    fun onStackManagerInitialized(stackManager: SipStackManager) {
        Log.d(TAG, "onStackManagerInitialized, licensed: $isLicensed")
    }

    private companion object {
        const val TAG = "LicenseController"
    }
}
