/*
 * Drives the wizard's subscription offer: it shows store prices for the monthly and annual
 * licences, starts a purchase through the billing controller, and fires SUBSCRIBED once the
 * license controller reports the app licensed. While the presenter is subscribed it observes
 * billing changes, so a purchase that finishes later still raises the event. Callers must pass an
 * Activity to the purchase methods, and a NotReady result is reported to the user as a long toast.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.app.Activity
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.billing.IBillingImpl
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R

internal class SubscriptionPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        SUBSCRIBED
    }

    companion object {
        private const val TAG = "SubscriptionPresenter"
    }

    private val billingCtrl: BillingCtrl
        get() = BriaGraph.getBillingCtrl()

    private val licenseController: LicenseController
        get() = BriaGraph.getLicenseController()

    private val toaster: Toaster
        get() = BriaGraph.getToaster()

    /**
     * Kept in a field so the same instance can be detached in onUnsubscribe; only item purchase
     * changes are acted on, and the other callbacks do nothing.
     */
    private val mBillingCtrlObserver: IBillingCtrlObserver = object : IBillingCtrlObserver{
        override fun onSubscriptionStateChanged() {}
        override fun onBillingNotificationPending() {}
        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            // Licensing state is re-read instead of using the item and purchased arguments, so any
            // purchase change that leaves the app licensed fires SUBSCRIBED, possibly more than
            // once.
            if (isSubscribed) {
                firePresenterEvent(Events.SUBSCRIBED)
            }
        }
        override fun onInitialisationFinished() {}
    }

    // provide prices for UI
    val priceMonthly: String
        get() {
            // The store price is used only when subscription licensing is enabled and item info
            // exists; otherwise a fixed fallback is returned, e.g. with licensing disabled the
            // result is "$0.99" without any lookup.
            if (billingCtrl.isSubscriptionLicensingEnabled) {
                val billingItem = billingCtrl.getInfo(EBillingItem.SubscriptionLicenseMonthly)
                if (billingItem != null) {
                    return billingItem.price
                } else {
                    Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseMonthly")
                }
            }
            //Fallback
            return "$0.99"
        }

    val priceYearly: String
        get() {
            // Same lookup as priceMonthly for the annual item, falling back to "$9.99".
            if (billingCtrl.isSubscriptionLicensingEnabled) {
                val billingItem = billingCtrl.getInfo(EBillingItem.SubscriptionLicenseAnnual)
                if (billingItem != null) {
                    return billingItem.price
                } else {
                    Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseAnnual")
                }
            }
            //Fallback
            return "$9.99"
        }

    // Check subscription status
    val isSubscribed: Boolean
        get() = this.licenseController.isLicensed

    override fun onSubscribe() {
        super.onSubscribe()
        // Attached before the licence check, so a purchase completing between these two steps is
        // either seen by the check or delivered to the observer.
        billingCtrl.getObservable().attachWeakObserver(mBillingCtrlObserver)

        // Already-licensed users get SUBSCRIBED at once, so the screen can move on without a
        // purchase.
        if (isSubscribed) {
            firePresenterEvent(Events.SUBSCRIBED)
        }
    }

    override fun onUnsubscribe() {
        // Detached before the base unsubscribe so no billing callback fires presenter events after
        // teardown.
        billingCtrl.getObservable().detachObserver(mBillingCtrlObserver)
        super.onUnsubscribe()
    }

    /**
     * Logs the selection, then either starts a store purchase or, when already licensed, logs that
     * and fires SUBSCRIBED directly. A successful purchase is not handled here; it arrives later
     * through the billing observer.
     */
    fun subscribeMonthly(activityContext: Activity) {
        FirebaseEventsExecutor.SubscriptionFlow.monthlyFlowSelected()
        if (!this.isSubscribed) {
            val result = billingCtrl.purchase(
                EBillingItem.SubscriptionLicenseMonthly,
                activityContext
            )

            // Only NotReady gets user feedback; other purchase results are left to the billing
            // flow and its observer.
            if (result == IBillingImpl.PurchaseResult.NotReady) {
                toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tSubBillingNotReady))
            }
        } else {
            FirebaseEventsExecutor.SubscriptionFlow.alreadySubscribed()
            firePresenterEvent(Events.SUBSCRIBED)
        }
    }

    /**
     * Mirror of subscribeMonthly for the annual item and its own analytics event.
     */
    fun subscribeYearly(activityContext: Activity) {
        FirebaseEventsExecutor.SubscriptionFlow.yearlyFlowSelected()
        if (!this.isSubscribed) {
            val result = billingCtrl.purchase(
                EBillingItem.SubscriptionLicenseAnnual,
                activityContext
            )

            if (result == IBillingImpl.PurchaseResult.NotReady) {
                toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tSubBillingNotReady))
            }
        } else {
            FirebaseEventsExecutor.SubscriptionFlow.alreadySubscribed()
            firePresenterEvent(Events.SUBSCRIBED)
        }
    }
}
