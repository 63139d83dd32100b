package com.lanvino.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the build and the device. */
public final class Utils
{
	private Utils() {}

	public static final class Build
	{
		private Build() {}

		/** The application's label from the manifest. */
		public static String getApplicationName(Context context)
		{
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
	}

	public static final class System
	{
		private System() {}

		public static boolean isChromebook(Context context)
		{
			return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		}
	}

	public static final class Brands
	{
		private Brands() {}

		/** The build's brand is its application name. */
		public static boolean isBrand(Context context, String brand)
		{
			return Build.getApplicationName(context).equals(brand);
		}

		/** This build is not the mobile-carrier brand. */
		public static boolean isBriaMobile(Context context)
		{
			return false;
		}
	}
}
