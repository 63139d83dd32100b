/*
 * Hosts the wizard's guided screen sequence by answering the base activity's hooks with
 * WIZARD_COORDINATOR as the coordinator screen, a branding that leaves screens unchanged, and the
 * wizard container layout. On creation it reads the READ_PHONE_STATE grant and publishes it to the
 * shared phone-state observable.
 */
package com.lanvino.voip.ui.wizard

import android.Manifest
import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

/**
 * The Wizard activity starts an automatic set of screens to guide the user through common configuration steps.
 */
internal class WizardActivity : AbstractActivity() {

    override fun determineCoordinatorDescriptor(): IScreenEnum {
        return EWizardScreenList.WIZARD_COORDINATOR
    }

    override fun getScreenBranding(): IScreenBranding {
        // Identity mapping: each screen enum comes back as given, so no branded substitute screen
        // is chosen.
        return IScreenBranding { screenEnum -> screenEnum }
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.wizard_activity_containter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val permission = Manifest.permission.READ_PHONE_STATE
        val isReadPhoneStateGranted = BriaGraph.getPermissionChecker().isPermissionGranted(permission)
        // Only a granted result is published; a denial leaves the observable's value untouched.
        if (isReadPhoneStateGranted) {
            PhoneStatePermissionObservable.setNewValue(isReadPhoneStateGranted)
        }
    }
}
