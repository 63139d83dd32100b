package com.lanvino.voip.ui.wizard.misc

import com.lanvino.common.uiframework.screens.IScreenEnum

/** The wizard's screens. PAGE_NEXT names no screen: the coordinator shows the page after the current one. */
enum class EWizardScreenList(override val screenClassName: String? = null) : IScreenEnum {
    WIZARD_COORDINATOR("com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen"),
    WIZARD_WELCOME("com.lanvino.voip.ui.wizard.screens.WizardWelcomeScreen"),
    WIZARD_EULA,
    WIZARD_DATA_COLLECTION,
    PAGE_NEXT,
}
