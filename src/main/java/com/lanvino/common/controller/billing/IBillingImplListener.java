/*
 * DummyBillingImpl's create calls onBillingSupportedResult(false) and then
 * onInitialisationFinished, and calls nothing else here.
 */
package com.lanvino.common.controller.billing;

/** Hears what a store's billing service reports. */
public interface IBillingImplListener
{
	void onInitialisationFinished();

	void onItemPurchasedStateChange(EBillingItem item, boolean purchased, long purchaseTimeMs);

	void onResetAllItemsPurchasedState();

	void onBillingSupportedResult(boolean supported);

	void onBillingNotification(BillingNotification notification);
}
