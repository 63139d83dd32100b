package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.settings.core.Settings;

/** A store's billing service: it reports to the listener given to create. */
public interface IBillingImpl
{
	enum PurchaseResult
	{
		Fail,
		NotReady
	}

	void create(Context context, Settings settings, IBillingImplListener listener);

	void destroy();

	/** Asks the store again which items are purchased. */
	void restoreTransactions();

	/** Null when the store offers no such item. */
	BillingItemInfo getInfo(EBillingItem item);

	PurchaseResult purchase(EBillingItem item, Activity activityContext);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
