/*
 * The overall registration states an account or a channel reports.
 */
package com.lanvino.common.controller.accounts.core.registration;

public enum ERegistrationState
{
	Unregistered,
	Registering,
	Registered,
	RegistrationFailed
}
