package com.lanvino.voip.ui.wizard.presenters

import android.content.pm.ApplicationInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.presenters.AbstractPresenter

class WizardWelcomePresenter : AbstractPresenter() {
    private val settings: Settings
        get() = Settings.get(context)

    fun isDebugMode(): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** The debug shortcut: the central screen counts as completed. */
    fun activateWizardTweak() {
        settings.set<Boolean?>(ESetting.WizardCentralScreenCompleted, true)
    }

    /** Accepting the EULA completes the welcome screen. */
    fun storeEula() {
        settings.set<Boolean?>(ESetting.WizardWelcomeScreenCompleted, true)
    }

    /** The user has answered the data collection question, yes or no. */
    fun isDataCollectionCompleted(): Boolean = settings.getBool(ESetting.WizardDataCollectionCompleted)
}
