// Stands in for the store's billing service: nothing is purchased and no purchase ever completes.
package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.settings.core.Settings;

/** Billing is not supported, the store offers no item and holds no purchase. */
public class DummyBillingImpl implements IBillingImpl
{
	@Override
	public void create(Context context, Settings settings, IBillingImplListener listener)
	{
		listener.onBillingSupportedResult(false);
		listener.onInitialisationFinished();
	}

	@Override
	public void destroy() {}

	/** The store holds no purchase, so there is nothing to report. */
	@Override
	public void restoreTransactions() {}

	@Override
	public BillingItemInfo getInfo(EBillingItem item) { return null; }

	@Override
	public PurchaseResult purchase(EBillingItem item, Activity activityContext) { return PurchaseResult.Fail; }

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
