/*
 * Builds a non-cancelable alert dialog that explains why permissions are needed, driven entirely
 * by Bundle options stored under the key constants below. When no title is given, it is generated
 * by naming each permission through getFromDictionary. The message gains fixed extra text
 * depending on a flag and on the Android version. Confirming logs the outcome and then requests
 * PERMISSIONS_TO_REQUEST with REQUEST_CODE through ActivityCompat; declining logs it and then
 * notifies the activity through explanationDialogCancelled.
 */
package com.lanvino.common.permission

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.lanvino.common.R
import com.lanvino.common.analytics.FirebaseAnalyticsModule
import com.lanvino.common.ui.CreateDialogThreadCheck
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log

object PermissionExplanationDialogBuilder {
    const val PERMISSIONS_TO_EXPLAIN = "PERMISSIONS_TO_EXPLAIN"
    const val MESSAGE = "MESSAGE"
    const val RIGHT_BUTTON_LABEL = "RIGHT_BUTTON_LABEL"
    const val LEFT_BUTTON_LABEL = "LEFT_BUTTON_LABEL"
    const val LEFT_BUTTON_VISIBLE = "LEFT_BUTTON_VISIBLE"
    const val PERMISSIONS_TO_REQUEST = "PERMISSIONS_TO_REQUEST"
    const val REQUEST_CODE = "REQUEST_CODE"
    const val TITLE = "TITLE"
    const val SUFFIX_RECONSIDER = "SUFFIX_RECONSIDER"

    private const val TAG = "PermissionExplanationDialogBuilder"

    fun build(activity: AbstractActivity, options: Bundle): Dialog? {
        val permissionsToExplain = options.getStringArray(PERMISSIONS_TO_EXPLAIN)
        // A missing or empty array makes build log and return null, so callers must handle getting
        // no dialog.
        if (permissionsToExplain.isNullOrEmpty()) {
            Log.bug(TAG, "No permissions to explain.")
            return null
        }
        val permissionsToRequest = options.getStringArray(PERMISSIONS_TO_REQUEST)
        if (permissionsToRequest.isNullOrEmpty()) {
            Log.bug(TAG, "No permissions to request.")
            return null
        }
        // getInt gives 0 when REQUEST_CODE is absent, so the request then goes out with code 0.
        val requestCode = options.getInt(REQUEST_CODE)
        // An absent or empty TITLE triggers the generated title; for example, explaining CAMERA
        // and RECORD_AUDIO puts the app name and the wants-to text before their two dictionary
        // labels joined by ", ".
        val title = if (options.getString(TITLE, "").isNullOrEmpty()) {
            val permissionToExplainString = permissionsToExplain.joinToString(", ") { getFromDictionary(activity, it) }
            "${activity.getString(R.string.app_name)} ${activity.getString(R.string.tWantsTo)} $permissionToExplainString"
        } else options.getString(TITLE)
        // Parts are joined with single spaces. SUFFIX_RECONSIDER defaults to true, so the
        // reconsider text is appended unless it is explicitly turned off.
        val message = StringBuilder().apply {
            append(options.getString(MESSAGE, ""))
            if (options.getBoolean(SUFFIX_RECONSIDER, true)) {
                append(" ")
                append(activity.getString(R.string.tReconsiderPermission))
            }
            // The "never show again" option is only offered below Android 11
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                append(" ")
                append(activity.getString(R.string.tShowNever))
            }
        }.toString()
        CreateDialogThreadCheck.check()
        val builder = AlertDialog.Builder(activity)
        // The two-argument getString returns the localized default both when the key is absent and
        // when it maps to null.
        val cancelLabel = options.getString(LEFT_BUTTON_LABEL, activity.getString(R.string.tCancel))
        val okLabel = options.getString(RIGHT_BUTTON_LABEL, activity.getString(R.string.tOk))
        // LEFT_BUTTON_VISIBLE defaults to true. When it is false, only the positive button exists,
        // and since the dialog is non-cancelable, requesting the permissions is the only way to
        // close it.
        return if (options.getBoolean(LEFT_BUTTON_VISIBLE, true)) {
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(okLabel) { _, _ ->
                        sendAnalyticsForExplanationDialog(true, permissionsToExplain)
                        // The system's answer arrives later through the activity's
                        // permission-result callback, carrying this requestCode.
                        ActivityCompat.requestPermissions(activity, permissionsToRequest, requestCode)
                    }
                    .setNegativeButton(cancelLabel) { _, _ ->
                        sendAnalyticsForExplanationDialog(false, permissionsToExplain)
                        // No permission request is made on this path; the requestCode tells the
                        // activity which explanation was declined.
                        activity.explanationDialogCancelled(requestCode)
                    }
                    .create()
        } else {
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(okLabel) { _, _ ->
                        sendAnalyticsForExplanationDialog(true, permissionsToExplain)
                        ActivityCompat.requestPermissions(activity, permissionsToRequest, requestCode)
                    }
                    .create()
        }
    }

    /**
     * Fine and coarse location share one label, so a dialog explaining both shows that label twice
     * in the generated title.
     */
    internal fun getFromDictionary(context: Context, androidPermission: String): String =
        when (androidPermission) {
            Manifest.permission.POST_NOTIFICATIONS -> context.getString(R.string.tPermNotification)
            Manifest.permission.ACCESS_FINE_LOCATION -> context.getString(R.string.tPermLocation)
            Manifest.permission.BLUETOOTH_CONNECT -> context.getString(R.string.tPermBluetooth)
            Manifest.permission.READ_EXTERNAL_STORAGE -> context.getString(R.string.tPermReadExternalStorage)
            Manifest.permission.ACCESS_COARSE_LOCATION -> context.getString(R.string.tPermLocation)
            Manifest.permission.READ_PHONE_STATE -> context.getString(R.string.tPermReadPhoneState)
            Manifest.permission.WRITE_CONTACTS -> context.getString(R.string.tPermWriteContact)
            Manifest.permission.CAMERA -> context.getString(R.string.tPermCamera)
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> context.getString(R.string.tPermUseExternal)
            Manifest.permission.RECORD_AUDIO -> context.getString(R.string.tPermMicrophone)
            Manifest.permission.READ_CONTACTS -> context.getString(R.string.tPermReadContact)
            Manifest.permission.BLUETOOTH_SCAN -> context.getString(R.string.tPermBluetoothScan)
            else -> {
                // Unlisted permissions fall back to the raw name with the prefix removed, so
                // "android.permission.READ_SMS" becomes "READ_SMS"; names without the prefix are
                // returned unchanged.
                if (androidPermission.contains("android.permission.")) {
                    androidPermission.replace("android.permission.", "")
                } else {
                    androidPermission
                }
            }
        }

    /**
     * Any Throwable from building the params or from sending is swallowed, so an analytics failure
     * never escapes the button click handlers.
     */
    private fun sendAnalyticsForExplanationDialog(hasGrantedPermission: Boolean, permissionsToExplain: Array<String>) {
        try {
            val params = Bundle().apply {
                // "accepted" records which button was pressed, not whether the system later
                // granted the permission.
                putBoolean("accepted", hasGrantedPermission)
                // Entries are joined with a bare comma, for example
                // "android.permission.CAMERA,android.permission.RECORD_AUDIO".
                putString("permissions", permissionsToExplain.joinToString(","))
            }

            FirebaseAnalyticsModule.send("permission_explanation_outcome", params)
        } catch (e: Throwable) {
            // Analytics failures are ignored
        }
    }
}
