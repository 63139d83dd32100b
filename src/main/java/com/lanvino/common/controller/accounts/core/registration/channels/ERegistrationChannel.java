package com.lanvino.common.controller.accounts.core.registration.channels;

/** The ways an account registers: SIP, XMPP, their push services and a Stretto tunnel. */
public enum ERegistrationChannel
{
	Sip,
	Xmpp,
	XmppPush,
	PublicPush,
	StrettoTunnel
}
