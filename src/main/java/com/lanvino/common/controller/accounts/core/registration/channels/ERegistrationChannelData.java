package com.lanvino.common.controller.accounts.core.registration.channels;

/** What a registration channel keeps for its account, e.g. the SDK's account object. */
public enum ERegistrationChannelData
{
	SdkAccount,
	XmppPush,
	XmppPushConfigured,
	XmppSdkObjects
}
