package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.settings.ESetting;

/** What can be bought: features, codecs and the subscription licence. */
public enum EBillingItem
{
	G729Codec,
	IMPSFeature,
	VideoFeature,
	AMRWBCodec,
	SubscriptionLicenseMonthly,
	SubscriptionLicenseAnnual;

	/** The setting that, when on, counts the item as purchased; no item has one. */
	public ESetting getAutoBuySetting()
	{
		return null;
	}
}
