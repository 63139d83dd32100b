/*
 * Maps a fixed set of Android runtime permissions to enum entries, each holding its manifest
 * permission string, and turns such a string back into an entry.
 */
package com.lanvino.common.permission

import android.Manifest

import com.lanvino.common.util.CrashInDebug

enum class Permission(val code: String) {
    RecordAudio(Manifest.permission.RECORD_AUDIO),
    AccessFineLocation(Manifest.permission.ACCESS_FINE_LOCATION),
    AccessCoarseLocation(Manifest.permission.ACCESS_COARSE_LOCATION),
    WriteExternalStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    ReadExternalStorage(Manifest.permission.READ_EXTERNAL_STORAGE),
    ReadContacts(Manifest.permission.READ_CONTACTS),
    WriteContacts(Manifest.permission.WRITE_CONTACTS),
    Camera(Manifest.permission.CAMERA),
    ReadPhoneState(Manifest.permission.READ_PHONE_STATE),
    ReadPhoneNumbers(Manifest.permission.READ_PHONE_NUMBERS),
    CallPhone(Manifest.permission.CALL_PHONE),
    GetAccounts(Manifest.permission.GET_ACCOUNTS),
    BluetoothConnect(Manifest.permission.BLUETOOTH_CONNECT),
    BluetoothScan(Manifest.permission.BLUETOOTH_SCAN),
    PostNotification(Manifest.permission.POST_NOTIFICATIONS);

    companion object {
        /**
         * Lookup is a linear scan over values(). An unknown code such as
         * "android.permission.SEND_SMS" is reported through CrashInDebug.bug and yields
         * RecordAudio, so callers never get null but cannot tell that fallback from a real
         * RecordAudio match.
         */
        fun fromCode(code: String) =
            values().find { it.code == code } ?: run {
                CrashInDebug.bug("Permission", "Unexpected code: $code")
                RecordAudio
            }
    }
}
