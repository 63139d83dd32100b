/*
 * A channel-specific state that maps to one overall ERegistrationState.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

public interface IRegistrationChannelState
{
	ERegistrationState getState();
}
