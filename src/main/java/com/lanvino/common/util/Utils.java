package com.lanvino.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Facts about the build and the device. */
public final class Utils
{
	private Utils() {}

	/** The app's own ringtone, a raw resource named "ringtone". */
	public static String getAppRingtoneUriStr(Context context)
	{
		return "android.resource://" + context.getPackageName() + "/raw/ringtone";
	}

	public static final class Build
	{
		private Build() {}

		/** The application's label from the manifest. */
		public static String getApplicationName(Context context)
		{
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		/** Brand, vendor and their variants: this build's only name is its application name. */
		public static String getBrandName(Context context) { return getApplicationName(context); }
		public static String getBaseBrandName(Context context) { return getApplicationName(context); }
		public static String getLongApplicationName(Context context) { return getApplicationName(context); }
		public static String getAltApplicationName(Context context) { return getApplicationName(context); }
		public static String getVendorName(Context context) { return getApplicationName(context); }
		public static String getLongVendorName(Context context) { return getApplicationName(context); }

		/** A debuggable build. */
		public static boolean isDebug(Context context)
		{
			return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}

		/** The package's version name, "" when it has none. */
		public static String getVersion(Context context)
		{
			String version = packageInfo(context).versionName;
			return version != null ? version : "";
		}

		/** The first three parts of the version, e.g. "6.2.1" of "6.2.1.105". */
		public static String getThreeDigitVersion(Context context)
		{
			String[] parts = getVersion(context).split("\\.");
			return TextUtils.join(".", Arrays.copyOf(parts, Math.min(3, parts.length)));
		}

		/** The package's version name, which carries the build number. */
		public static String getFullVersion(Context context) { return getVersion(context); }

		/** The package's version code as text. */
		public static String getVersionCode(Context context)
		{
			return getRevision(context);
		}

		/** The package's version code. */
		public static String getRevision(Context context)
		{
			return String.valueOf(PackageInfoCompat.getLongVersionCode(packageInfo(context)));
		}

		private static PackageInfo packageInfo(Context context)
		{
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/** The store this build bills through: "google" or "none". This build has no store billing. */
		public static String getBillingType(Context context)
		{
			return "none";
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

		public static String getDeviceManufacturerAndModel()
		{
			return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		}

		/** The device's serial number as the system reports it, cut to maxLength characters. */
		public static String getSerialNumberHon(Context context, int maxLength)
		{
			String serial = android.os.Build.SERIAL;
			return serial.length() > maxLength ? serial.substring(0, maxLength) : serial;
		}

		/** The device's ANDROID_ID as a SHA-256 hex string. */
		public static String getHashedDeviceId(Context context)
		{
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8)))
					hex.append(String.format("%02x", b));
				return hex.toString();
			} catch (NoSuchAlgorithmException e) {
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

	/** The device the app runs on. */
	public static Device getDevice(Context context)
	{
		return new Device();
	}

	public static final class Device
	{
		/** Maker and model, e.g. "Google Pixel 7". */
		public String getDeviceModelVerbose()
		{
			return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		}
	}

	/** Now, as "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
	public static String getCurrentDateTime()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** The web help page; this build has none. */
	public static String getHelpUrl(Context context, com.lanvino.common.controller.settings.core.Settings settings)
	{
		return null;
	}

	public static boolean fileExists(final String path)
	{
		return path != null && new File(path).exists();
	}

	public static final class Text
	{
		/** [text] without its accents: "café" gives "cafe". */
		public static String stripAccents(String text)
		{
			return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		}
	}
}
