/*
 * Names every wizard screen for the screen framework and pairs each entry but one with the fully
 * qualified class name of its screen, through IScreenEnum's screenClassName. The order pages are
 * shown in comes from the coordinator's own page list, not from the order here.
 */
package com.lanvino.voip.ui.wizard.misc

import com.lanvino.common.uiframework.screens.IScreenEnum

/** The wizard's screens. PAGE_NEXT names no screen: the coordinator shows the page after the current one. */
enum class EWizardScreenList(override val screenClassName: String? = null) : IScreenEnum {
    WIZARD_COORDINATOR("com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen"),
    WIZARD_WELCOME("com.lanvino.voip.ui.wizard.screens.WizardWelcomeScreen"),
    WIZARD_CENTRAL("com.lanvino.voip.ui.wizard.screens.WizardCentralDialogScreen"),
    WIZARD_PHONE_STATE("com.lanvino.voip.ui.wizard.screens.PhoneStateScreen"),
    WIZARD_CALL_HEAD("com.lanvino.voip.ui.wizard.screens.CallHeadScreen"),
    WIZARD_WHATS_NEW("com.lanvino.voip.ui.wizard.screens.WhatsNewScreen"),
    WIZARD_EULA("com.lanvino.voip.ui.wizard.screens.EulaScreen"),
    WIZARD_DATA_COLLECTION("com.lanvino.voip.ui.wizard.screens.DataCollectionScreen"),
    WIZARD_SUBSCRIPTION("com.lanvino.voip.ui.wizard.screens.SubscriptionScreen"),
    /**
     * Takes the default null class name. WizardCoordinatorScreen.goTo handles it before it calls
     * super.goTo.
     */
    PAGE_NEXT,
}
