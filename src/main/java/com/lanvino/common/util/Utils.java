package com.lanvino.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

		/** The brand, vendor and their other forms are all the application name. */
		public static String getBrandName(Context context) { return getApplicationName(context); }

		public static String getBaseBrandName(Context context) { return getApplicationName(context); }

		public static String getLongApplicationName(Context context) { return getApplicationName(context); }

		public static String getAltApplicationName(Context context) { return getApplicationName(context); }

		public static String getVendorName(Context context) { return getApplicationName(context); }

		public static String getLongVendorName(Context context) { return getApplicationName(context); }

		/** The manifest's version name, "" when it has none. */
		public static String getVersion(Context context)
		{
			final String version = getPackageInfo(context).versionName;
			return version != null ? version : "";
		}

		/** The first three numbers of the version, e.g. "6.2.1" of "6.2.1.1234". */
		public static String getThreeDigitVersion(Context context)
		{
			final String[] parts = getVersion(context).split("\\.");
			return String.join(".", java.util.Arrays.asList(parts).subList(0, Math.min(3, parts.length)));
		}

		/** The build's revision is its version code. */
		public static String getRevision(Context context)
		{
			return String.valueOf(androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(getPackageInfo(context)));
		}

		private static PackageInfo getPackageInfo(Context context)
		{
			try
			{
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class System
	{
		private System() {}

		public static boolean isChromebook(Context context)
		{
			return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		}

		public static String getPlatform(Context context)
		{
			return isChromebook(context) ? "ChromeOS" : "Android";
		}

		/** The SHA-256 of the device's Android ID, in hex. */
		public static String getHashedDeviceId(Context context)
		{
			final String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			try
			{
				final StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8)))
					hex.append(String.format("%02x", b));
				return hex.toString();
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IllegalStateException(e);
			}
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
