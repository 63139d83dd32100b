/*
 * Callbacks for initialisation, per-item purchase changes, pending notifications and subscription
 * changes.
 */
package com.lanvino.common.controller.billing

/** Hears what billing reports. */
interface IBillingCtrlObserver {
    fun onInitialisationFinished()

    fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean)

    fun onBillingNotificationPending()

    fun onSubscriptionStateChanged()
}
