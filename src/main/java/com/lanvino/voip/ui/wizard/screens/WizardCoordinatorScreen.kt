package com.lanvino.voip.ui.wizard.screens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Utils
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

/**
 * Shows the wizard's pages one after the other, skipping those with nothing left to show. After the
 * last page, or when the user goes back past the first one, the wizard ends.
 */
class WizardCoordinatorScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    private var page = -1

    override fun getPresenterClass(): Class<AbstractPresenter>? = null

    override fun getTitle(): String? = null

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = FrameLayout(inflater.context)
        return ViewBinding { root }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goTo(EWizardScreenList.PAGE_NEXT, savedInstanceState)
    }

    /** Shown again only when its pages are gone. */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        activity.finish()
    }

    override fun goTo(screen: IScreenEnum, data: Bundle?) {
        if (screen != EWizardScreenList.PAGE_NEXT) return super.goTo(screen, data)
        do page++ while (page < pages.size && !isDue(activity, pages[page]))
        if (page < pages.size) super.goTo(pages[page], data) else activity.finish()
    }

    companion object {
        private val pages = listOf(EWizardScreenList.WIZARD_WELCOME, EWizardScreenList.WIZARD_CENTRAL, EWizardScreenList.WIZARD_PHONE_STATE,
            EWizardScreenList.WIZARD_CALL_HEAD, EWizardScreenList.WIZARD_WHATS_NEW, EWizardScreenList.WIZARD_SUBSCRIPTION)

        /** Whether the wizard has a page to show; the start-up opens it then. */
        fun hasPagesDue(context: Context): Boolean = pages.any { isDue(context, it) }

        /**
         * The central dialog lists the permission pages to come; each of those shows while the wizard manager still asks for it.
         * The subscription page shows while subscription licensing is on and the user is not licensed.
         */
        private fun isDue(context: Context, screen: EWizardScreenList): Boolean {
            val settings = BriaGraph.settings
            val asked = BriaGraph.wizardManager.screens.map { it.name }
            return when (screen) {
                EWizardScreenList.WIZARD_WELCOME -> !settings.getBool(ESetting.WizardWelcomeScreenCompleted)
                EWizardScreenList.WIZARD_CENTRAL -> !settings.getBool(ESetting.WizardCentralScreenCompleted) && asked.isNotEmpty()
                EWizardScreenList.WIZARD_WHATS_NEW -> settings.getInt(ESetting.WhatsNewRevision) < Utils.Build.getVersionCode(context).toInt()
                EWizardScreenList.WIZARD_SUBSCRIPTION -> BriaGraph.billingCtrl.isSubscriptionLicensingEnabled && !BriaGraph.licenseController.isLicensed
                else -> screen.name in asked
            }
        }
    }
}
