/*
 * Backs the phone-state wizard step: it records in settings that the permission request was made
 * and reads that flag back, reports debug mode from client config, and asks the onboarding module
 * to register the device. Settings and modules are looked up from BriaGraph on every access.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph

internal class PhoneStatePresenter : AbstractPermissionPresenter() {
    var denied: Boolean = false
    private val settings: ISettings<ESetting?>
        get() = BriaGraph.getSettings()

    fun storeRequestPermission() {
        settings.set<Boolean?>(ESetting.PhoneStateRequestPermission, true)
    }

    val isDebugMode: Boolean
        get() = BriaGraph.getClientConfig().isDebugMode

    fun permissionPresented(): Boolean {
        return settings.getBool(ESetting.PhoneStateRequestPermission)
    }

    private val onboardingCtrl: OnboardingModule
        get() = BriaGraph.getOnboardingModule()

    fun registerOnboardingDevice() {
        onboardingCtrl.registerDevice()
    }
}
