/*
 * Tells whether the app currently holds one runtime permission, by comparing the platform's check
 * result with PERMISSION_GRANTED.
 */
package com.lanvino.common.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHandler {
    @JvmStatic
    fun checkPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
