/*
 * Supplies the central wizard dialog with one entry per wizard step the wizard manager currently
 * lists, each with an icon, a title and a branded description, and stores completion flags for the
 * welcome and central screens. Entries follow the manager's screen order, and screens with no
 * mapping here produce no entry. All text is read from resources on each call, so the list
 * reflects the current locale and brand.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.LocalString
import com.lanvino.common.wizard.WizardManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.WizardCentralItem

internal class WizardCentralDialogPresenter : AbstractPresenter() {
    private val settings: ISettings<ESetting?>
        get() = BriaGraph.getSettings()

    private val wizardManager: WizardManager
        get() = BriaGraph.getWizardManager()

    /**
     * Marks the welcome screen as done in settings; nothing in this presenter clears the flag
     * again.
     */
    fun storeWelcomeScreen() {
        settings.set<Boolean?>(ESetting.WizardWelcomeScreenCompleted, true)
    }

    fun storeCentralScreen() {
        settings.set<Boolean?>(ESetting.WizardCentralScreenCompleted, true)
    }

    /**
     * Returns a new list on each call; an empty screen list from the manager gives an empty
     * result.
     */
    fun data(): MutableList<WizardCentralItem?> {
        val data: MutableList<WizardCentralItem?> = ArrayList<WizardCentralItem?>()
        // Item order follows the manager's screens, and a screen type listed twice yields two
        // items.
        for (screen in wizardManager.screens) {
            // Screens are matched by comparing enum names as strings against WizardManager.Screen
            // constants, so a step is recognised only when its name matches exactly.
            if (screen.name == WizardManager.Screen.WIZARD_PHONE_STATE.name) {
                val title = getString(R.string.tWizardPhone)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardPhoneDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_phone, title, desc))
            } else if (screen.name == WizardManager.Screen.WIZARD_NOTIFICATION_PERMISSIONS.name) {
                val title = getString(R.string.tWizardNotification)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardNotificationDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_notification, title, desc))
            } else if (screen.name == WizardManager.Screen.WIZARD_MICROPHONE_PERMISSION.name) {
                val title = getString(R.string.tWizardMic)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardMicDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_mic, title, desc))
            } else if (screen.name == WizardManager.Screen.WIZARD_CALL_HEAD.name) {
                // The call-head title comes from the call-heads string rather than a
                // wizard-prefixed one, while its description is wizard-specific.
                val title = getString(R.string.tCallHeadsTitle)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardCallHeadDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_call_head, title, desc))
            } else if (screen.name == WizardManager.Screen.WIZARD_DOZE.name) {
                val title = getString(R.string.tWizardBattery)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardBatteryDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_battery, title, desc))
            } else if (screen.name == WizardManager.Screen.WIZARD_BLUETOOTH_PERMISSIONS.name) {
                val title = getString(R.string.tWizardBluetooth)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardBluetoothDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_bluetooth, title, desc))
            } else if (screen.name == WizardManager.Screen.WIZARD_LOCATION_PERMISSION.name) {
                // Both location entries share the same system location icon and differ only in
                // title and description.
                val title = getString(R.string.tLocationPermissionTitle)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardLocationDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_location_system, title, desc))
            } else if (screen.name == WizardManager.Screen.WIZARD_LOCATION_SERVICES.name) {
                val title = getString(R.string.tLocationServicesTitle)
                val desc: String =
                    LocalString.getBrandedString(context, getString(R.string.tWizardLocationServiceDesc))
                data.add(WizardCentralItem(R.drawable.ic_wizard_location_system, title, desc))
            }
        }
        return data
    }
}
