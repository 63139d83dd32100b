package com.lanvino.common.wizard

import android.content.Context
import android.provider.Settings

/** The wizard's permission pages. */
class WizardManager(private val context: Context) {
    enum class Screen {
        WIZARD_PHONE_STATE, WIZARD_NOTIFICATION_PERMISSIONS, WIZARD_MICROPHONE_PERMISSION, WIZARD_CALL_HEAD,
        WIZARD_DOZE, WIZARD_BLUETOOTH_PERMISSIONS, WIZARD_LOCATION_PERMISSION, WIZARD_LOCATION_SERVICES
    }

    /** The pages the wizard has that still ask for something: call heads while the app may not draw over other apps. */
    val screens: List<Screen>
        get() = if (Settings.canDrawOverlays(context)) emptyList() else listOf(Screen.WIZARD_CALL_HEAD)
}
