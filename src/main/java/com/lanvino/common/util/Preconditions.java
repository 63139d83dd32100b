/*
 * Static argument and null checks that throw with the caller's message; the class cannot be
 * instantiated.
 */
package com.lanvino.common.util;

public final class Preconditions
{
	private Preconditions() {}

	public static void checkArgument(boolean expression, String message)
	{
		if (!expression)
		{
			throw new IllegalArgumentException(message);
		}
	}

	public static <T> T checkNotNull(T reference, String message)
	{
		if (reference == null)
		{
			throw new NullPointerException(message);
		}
		// Returning the reference lets the check wrap an assignment.
		return reference;
	}
}
