package com.lanvino.common.controller.billing;

/** Which store the build bills through. */
public enum EBillingType
{
	Google,
	None
}
