package com.lanvino.common.controller.billing;

/** What can be bought: features, codecs and the subscription licence. */
public enum EBillingItem
{
	G729Codec,
	IMPSFeature,
	VideoFeature,
	AMRWBCodec,
	SubscriptionLicenseMonthly,
	SubscriptionLicenseAnnual
}
