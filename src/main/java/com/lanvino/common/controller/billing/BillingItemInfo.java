package com.lanvino.common.controller.billing;

/** What the store tells of an item: its price and its trial period (ISO 8601, e.g. "P2W"). */
public class BillingItemInfo
{
	private final String mPrice;
	private final boolean mHasTrial;
	private final String mTrialDuration;

	public BillingItemInfo(String price, boolean hasTrial, String trialDuration)
	{
		mPrice = price;
		mHasTrial = hasTrial;
		mTrialDuration = trialDuration;
	}

	public String getPrice() { return mPrice; }

	public boolean hasTrial() { return mHasTrial; }

	public String getTrialDuration() { return mTrialDuration; }
}
