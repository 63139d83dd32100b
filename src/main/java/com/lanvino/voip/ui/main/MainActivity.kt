package com.lanvino.voip.ui.main

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The main activity: shows the screen its intent names under [EXTRA_SCREEN], or the default one (the onboarding pages while due). */
class MainActivity : AbstractActivity() {

    override fun determineCoordinatorDescriptor(): IScreenEnum =
        intent.getStringExtra(EXTRA_SCREEN)?.let { EMainScreenList.valueOf(it) }
            ?: if (needsOnboarding()) EMainScreenList.ONBOARDING_WEB_VIEW else EMainScreenList.COMPOSE_HOLDER

    /** With onboarding on, the app starts on the onboarding pages until provisioning credentials are stored. */
    private fun needsOnboarding(): Boolean {
        val settings = BriaGraph.settings
        return settings.getBool(ESetting.FeatureOnboarding) &&
            (settings.getStr(ESetting.ProvisioningUsername).isNullOrEmpty() || settings.getStr(ESetting.ProvisioningPassword).isNullOrEmpty())
    }

    override fun getScreenBranding(): IScreenBranding = IScreenBranding { screenEnum -> screenEnum }

    override fun getLayoutResourceId(): Int = R.layout.screen_container

    companion object {
        const val EXTRA_SCREEN = "SCREEN"
    }
}
