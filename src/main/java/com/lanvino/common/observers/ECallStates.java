package com.lanvino.common.observers;

/** The states of a call that the app tells apart. */
public enum ECallStates
{
	STATE_CALLING,
	STATE_CONFIRMED,
	STATE_DISCONNECTED
}
