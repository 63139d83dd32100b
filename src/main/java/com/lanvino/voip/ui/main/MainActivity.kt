package com.lanvino.voip.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.lanvino.common.analytics.Constants
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * The main activity: shows the screen its intent names under [EXTRA_SCREEN], or the default one (the onboarding
 * pages while due). A call link in its intent opens the dialer with the number (ACTION_VIEW) or calls it (ACTION_CALL).
 */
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

    // The dialer shows the account balance while the account-balance feature is on.
    override fun getScreenBranding(): IScreenBranding = IScreenBranding { screenEnum ->
        if (screenEnum == EMainScreenList.DIALER && BriaGraph.accountBalanceModule != null) EMainScreenList.AIRTIME_SHARING_DIALER else screenEnum
    }

    override fun getLayoutResourceId(): Int = R.layout.screen_container

    /** Once logged in, the onboarding pages give way to the main screen, as a later start shows it. */
    private val provisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            val onboarding = newScreenManager.findScreenByName(EMainScreenList.ONBOARDING_WEB_VIEW.name) ?: return
            if (BriaGraph.provisioning.loginState != EProvisioningState.LoggedIn || needsOnboarding()) return
            newScreenManager.show(EMainScreenList.COMPOSE_HOLDER, null, null)
            newScreenManager.remove(onboarding)
        }

        override fun onProvisioningError(error: ProvisioningError) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BriaGraph.provisioning.attachObserver(provisioningObserver)
        if (savedInstanceState == null) handleCallLink(intent)
    }

    override fun onDestroy() {
        BriaGraph.provisioning.detachObserver(provisioningObserver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleCallLink(intent)
    }

    private fun handleCallLink(intent: Intent) {
        val number = intent.data?.schemeSpecificPart.orEmpty()
        if (number.isEmpty()) return
        when (intent.action) {
            Intent.ACTION_VIEW -> newScreenManager.show(EMainScreenList.DIALER, bundleOf(DialerScreen.EXTRA_NUMBER to number), newScreenManager.top())
            Intent.ACTION_CALL -> BriaGraph.phoneCtrl.call(number, null, "", Constants.DialSourceConstants.EXTERNAL)
        }
    }

    companion object {
        const val EXTRA_SCREEN = "SCREEN"
    }
}
