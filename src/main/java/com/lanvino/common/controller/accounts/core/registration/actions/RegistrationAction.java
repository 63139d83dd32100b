/*
 * An immutable pair of an action type and its request context; AbstractRegistrationChannel's
 * thread dispatches it by type to the matching action method.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;

/** One step a registration channel runs on its registration thread. */
public class RegistrationAction
{
	/**
	 * Each type has one handler on the channel; Destroy also stops the thread's loop.
	 */
	public enum EType { Create, Register, Unregister, Delete, Destroy, StateChange }

	private final EType mType;
	private final RegistrationRequestContext mRequestContext;

	public RegistrationAction(EType type, RegistrationRequestContext requestContext)
	{
		mType = type;
		mRequestContext = requestContext;
	}

	public EType getType() { return mType; }

	public RegistrationRequestContext getRequestContext() { return mRequestContext; }
}
