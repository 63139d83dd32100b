/*
 * Answers whether permissions are held. Every runtime check, whether it is given as a Permission
 * or as a raw string, goes through PermissionHandler.checkPermission with the stored context.
 * Version-gated getters report true on Android releases older than the one that made the
 * permission a runtime one. The picture-in-picture check reads an app-op mode instead.
 * SpecialPermissions covers overlay drawing and whether location services are switched on.
 */
package com.lanvino.common.permission

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.location.LocationManagerCompat

import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.util.Log

class PermissionChecker(
    private val context: Context,
    private val systemServices: SystemServices
) {
    val specialPermissions = SpecialPermissions()

    fun isPermissionGranted(permission: Permission) = isPermissionGranted(permission.code)
    fun isPermissionGranted(permission: String) = PermissionHandler.checkPermission(context, permission)
    /**
     * An empty set gives true, and the check stops at the first permission that is not granted.
     */
    fun allGranted(permissions: Set<Permission>) = permissions.all { isPermissionGranted(it) }

    fun getReadPhoneState() = isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
    val readContacts get() = isPermissionGranted(Manifest.permission.READ_CONTACTS)
    fun getCamera() = isPermissionGranted(Manifest.permission.CAMERA)
    val recordAudio get() = isPermissionGranted(Manifest.permission.RECORD_AUDIO)
    fun getWriteExternalStorage() = isPermissionGranted(Permission.WriteExternalStorage)

    val accessFineLocation get() = isPermissionGranted(Permission.AccessFineLocation)
    val accessCoarseLocation get() = isPermissionGranted(Permission.AccessCoarseLocation)

    /**
     * Gives false when the AppOps service is unavailable, when packageManager is null, or when the
     * package lookup throws. Only MODE_ALLOWED counts as granted, so default, ignored or errored
     * modes all give false.
     */
    val isPipPermissionGranted: Boolean
        get() = (context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager)?.let { appOpsManager ->
            context.packageManager?.let { packageManager ->
                val pkgName = context.applicationContext.packageName
                try {
                    // The PackageInfoFlags overload exists from Android 13 (TIRAMISU); older
                    // releases use the int-flag form.
                    val uid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageManager.getPackageUid(pkgName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getPackageUid(pkgName, PackageManager.GET_META_DATA)
                    }
                    // The op is checked for this app's own uid and package name together, and
                    // unsafeCheckOpNoThrow returns a mode instead of throwing on a mismatch.
                    appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, pkgName) == AppOpsManager.MODE_ALLOWED
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.fail(Tag, e)
                    false
                }
            }
        } ?: false

    val bluetoothConnect: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isPermissionGranted(Permission.BluetoothConnect)
        } else true

    val bluetoothScan: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isPermissionGranted(Permission.BluetoothScan)
        } else true

    val postNotification: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isPermissionGranted(Permission.PostNotification)
        } else true


    /**
     * Declared inner so it can reach the outer context and systemServices.
     */
    inner class SpecialPermissions {
        fun canDrawOverlays() = Settings.canDrawOverlays(context)
        fun getLocationServicesEnabled() = LocationManagerCompat.isLocationEnabled(systemServices.locationManager)
    }

    companion object {
        private const val Tag = "PermissionChecker"
    }
}
