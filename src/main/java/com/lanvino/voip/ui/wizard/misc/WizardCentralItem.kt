package com.lanvino.voip.ui.wizard.misc

/** A wizard page as the central dialog lists it. */
data class WizardCentralItem(val icon: Int, val title: String, val description: String)
