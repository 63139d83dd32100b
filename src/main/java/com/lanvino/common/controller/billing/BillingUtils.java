/*
 * Resolves the build's billing type once and caches it in a static field shared by all callers.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;

import com.lanvino.common.util.Utils;

public class BillingUtils {

	private static EBillingType mBillingType;

	public static EBillingType getBillingType(Context context) {
		if (mBillingType == null) {
			String billingType = Utils.Build.getBillingType(context);

			// Any value other than google, including none, maps to None.
			switch (billingType) {
			case "google":
				mBillingType = EBillingType.Google;
				break;
			case "none":
			default:
				mBillingType = EBillingType.None;
				break;
			}
		}
		return mBillingType;
	}

	public static boolean isBillingAvailable() {
		// False until getBillingType has run, since this only reads the cache.
		return (mBillingType != null) && (mBillingType != EBillingType.None);
	}
}
