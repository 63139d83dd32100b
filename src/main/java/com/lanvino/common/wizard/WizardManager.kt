package com.lanvino.common.wizard

import android.Manifest
import android.content.Context
import android.provider.Settings
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.permission.PermissionHandler

/** The wizard's permission pages. */
class WizardManager(private val context: Context) {
    enum class Screen {
        WIZARD_PHONE_STATE, WIZARD_NOTIFICATION_PERMISSIONS, WIZARD_MICROPHONE_PERMISSION, WIZARD_CALL_HEAD,
        WIZARD_DOZE, WIZARD_BLUETOOTH_PERMISSIONS, WIZARD_LOCATION_PERMISSION, WIZARD_LOCATION_SERVICES
    }

    /** The pages the wizard has that still ask for something: phone state until asked or granted, call heads while the app may not draw over other apps. */
    val screens: List<Screen>
        get() = listOfNotNull(
            Screen.WIZARD_PHONE_STATE.takeIf { !PermissionHandler.checkPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                !com.lanvino.common.controller.settings.core.Settings.get(context).getBool(ESetting.PhoneStateRequestPermission) },
            Screen.WIZARD_CALL_HEAD.takeIf { !Settings.canDrawOverlays(context) })
}
