/*
 * Callback through which a registration channel reports each state it sets, with any error and
 * request context, and its destruction.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;

public interface IRegistrationChannelObserver
{
	void onStateChanged(AbstractRegistrationChannel channel, IRegistrationChannelState state, RegistrationChannelError error, RegistrationRequestContext requestContext);

	void onDestroyed(AbstractRegistrationChannel channel, RegistrationRequestContext requestContext);
}
