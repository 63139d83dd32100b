package com.lanvino.common.mdm;

import android.app.ActivityManager;
import android.content.Context;

/** Device-management actions on the app. */
public final class MdmUtils
{
	private MdmUtils() {}

	/** Clears all of the app's data, as the system's package manager does. */
	public static void wipeAllDataWithPackageManager(Context context)
	{
		context.getSystemService(ActivityManager.class).clearApplicationUserData();
	}
}
