/*
 * The billing controller's queries and commands for the app: purchase state per item, starting a
 * purchase, store support, item info, pending notifications, activity results and subscription
 * state.
 */
package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Intent;

/** What the app asks of billing. */
public interface IBillingCtrlActions
{
	boolean isPurchased(EBillingItem item);

	IBillingImpl.PurchaseResult purchase(EBillingItem item, Activity activityContext);

	/** Null until the store has answered. */
	Boolean isBillingSupported();

	BillingItemInfo getInfo(EBillingItem item);

	BillingNotification getPendingNotification();

	void suppressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	boolean isSubscribed();

	boolean isSubscriptionLicensingEnabled();

	boolean isSubscriptionTrialPeriod();
}
