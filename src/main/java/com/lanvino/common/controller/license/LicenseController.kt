package com.lanvino.common.controller.license

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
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

    /** From now on, the enabled accounts that waited for the licence register once a purchase brings it. */
    fun onStackManagerInitialized(stackManager: SipStackManager) {
        Log.d(TAG, "onStackManagerInitialized, licensed: $isLicensed")
        BriaGraph.billingCtrl.observable.attachObserver(object : IBillingCtrlObserver {
            override fun onInitialisationFinished() {}
            override fun onBillingNotificationPending() {}
            override fun onSubscriptionStateChanged() {}
            override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
                if (purchased && isLicensed) (BriaGraph.accounts as Accounts).registerEnabledAccounts()
            }
        })
    }

    private companion object {
        const val TAG = "LicenseController"
    }
}
