/*
 * Static helpers, callable from Java through JvmStatic. They start a service without letting a
 * refused start crash the caller, check Google Play services, format an account's user and domain,
 * check whether any activity can handle an intent, and tell phones from tablets by the smallest
 * screen width. None of them keeps any state.
 */
package com.lanvino.common.util

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

object AndroidUtils {
    /** Starts the service; a start the system refuses is logged with the caller's [source]. */
    @JvmStatic
    fun startServiceCompat(context: Context, intent: Intent, source: String) {
        // startService can throw, for example IllegalStateException when the system refuses a
        // background start. Catching RuntimeException lets the caller carry on normally.
        try {
            context.startService(intent)
        } catch (ex: RuntimeException) {
            Log.e(source, "Starting service failed: ", ex)
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts; states such as an update being required or the
     * services being disabled give false.
     */
    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context) =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /** The account's "user@domain". */
    @JvmStatic
    fun getIdentifierFormatted(account: Account) = "${account.getStr(EAccountSetting.UserName)}@${account.getStr(EAccountSetting.Domain)}"

    /**
     * resolveActivity returns null when no activity matches, so false means startActivity would
     * fail.
     */
    @JvmStatic
    fun canHandleIntent(intent: Intent, context: Context) = intent.resolveActivity(context.packageManager) != null

    object Screen {
        /** A phone: the smallest screen width is under 600dp. */
        @JvmStatic
        fun isPhone(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp < 600

        /**
         * The exact complement of isPhone, so a width of exactly 600dp counts as a tablet.
         */
        @JvmStatic
        fun isTablet(context: Context): Boolean = !isPhone(context)
    }
}
