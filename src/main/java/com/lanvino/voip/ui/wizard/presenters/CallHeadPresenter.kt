/*
 * Backs the call-head wizard step with a completion flag the screen sets and a rationale text that
 * is branded afresh on every read.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

internal class CallHeadPresenter : AbstractPermissionPresenter() {
    var messageCompleted: Boolean = false

    val message : String
        get() = LocalString.getBrandedString(
            context,
            getString(R.string.tWizardCallHeadRationaleDesc)
        )
}
