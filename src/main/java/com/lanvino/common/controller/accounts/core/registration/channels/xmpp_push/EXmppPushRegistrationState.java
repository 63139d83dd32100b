/*
 * Each push-channel state carries the ERegistrationState stored on the account for it, so several
 * detailed states collapse to Unregistered. Only Creating and Registering map to Registering, and
 * one state each maps to Registered and RegistrationFailed.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/** The states of an account's XMPP push channel and the registration state each stands for. */
public enum EXmppPushRegistrationState implements IRegistrationChannelState
{
	Deleted(ERegistrationState.Unregistered),
	Configured(ERegistrationState.Unregistered),
	Creating(ERegistrationState.Registering),
	/**
	 * Created counts as Unregistered: the push is created but not yet registered, and the
	 * manager's observer then posts Register.
	 */
	Created(ERegistrationState.Unregistered),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	Unregistering(ERegistrationState.Unregistered),
	Unregistered(ERegistrationState.Unregistered),
	Deleting(ERegistrationState.Unregistered),
	RegistrationFailed(ERegistrationState.RegistrationFailed);

	private final ERegistrationState mState;

	EXmppPushRegistrationState(ERegistrationState state) { mState = state; }

	@Override
	public ERegistrationState getState() { return mState; }
}
