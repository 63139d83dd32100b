/*
 * Runs the first wizard page, which shows the app name, a brand-specific top description and an
 * HTML bottom text with an in-text EULA link. Getting started records the EULA through the
 * presenter, then either moves to the next page or first opens the data collection screen for a
 * result. That extra step happens only when the analytics feature is on and collection is not yet
 * completed. Its answer comes back through onNewMessage, which also moves the flow on. Dialogs for
 * the EULA and data collection screens are built here on request and hold their screens
 * non-cancelably.
 */
package com.lanvino.voip.ui.wizard.screens

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.lanvino.common.analytics.FirebaseAnalyticsModule
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.TextViewHyperLinkCallback
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.databinding.WizardWelcomeScreenBinding
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.WizardBrandedString
import com.lanvino.voip.ui.wizard.presenters.WizardWelcomePresenter

class WizardWelcomeScreen : AbstractScreen<WizardWelcomePresenter, WizardWelcomeScreenBinding>() {
    /**
     * These getters read the binding on each access, so they work only after the layout has been
     * inflated.
     */
    private val bottomDesc: TextView get() = binding.welcomeBottomDescription
    private val descTop: TextView get() = binding.welcomeDescription
    private val appName: TextView get() = binding.welcomeAppName
    private val tweak: TextView get() = binding.wizardTweak

    /**
     * Dialog id that showDialog passes back into createDialog to open the EULA screen.
     */
    protected val WIZARD_EULA = 13631569
    /**
     * Link label in the bottom text that opens the EULA dialog.
     */
    protected val CPC_EULA_TAG = "cpc_eula"

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): WizardWelcomeScreenBinding {
        return WizardWelcomeScreenBinding.inflate(inflater)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        TODO("Not yet implemented")
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The tweak shortcut is shown only when the presenter reports debug mode.
        if (getPresenter().isDebugMode()) tweak.visibility = View.VISIBLE else tweak.visibility = View.GONE

        tweak.onClick {
            // The tweak is activated before the flow advances, so the next page already sees it.
            getPresenter().activateWizardTweak()
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }


        if (Utils.Brands.isBriaMobile(activity)) {
            appName.setTextColor(Color.WHITE)
        }

        // Parsing the string as HTML creates the link spans that the link callback set below
        // reacts to.
        bottomDesc.text = Html.fromHtml(resources.getString(R.string.wizard_bottom_desc), Html.FROM_HTML_MODE_LEGACY)

        binding.getStarted.onClick {
            // The EULA is stored on every tap, before either branch runs.
            getPresenter().storeEula()
            if (FirebaseAnalyticsModule.isFeatureOn) {
                if(getPresenter().isDataCollectionCompleted()){
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
                }else{
                    // Opened for a result; the reply arrives in onNewMessage, which advances the
                    // flow.
                    showScreenForResult(EWizardScreenList.WIZARD_DATA_COLLECTION)
                }
            }
            else{
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }
       }

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            descTop,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM,
            24 /* maxTextSize, in sp */,
            1 , 2);


        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            bottomDesc,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM,
            34 /* maxTextSize, in dp */,
            1 , 1);

        bottomDesc.setMovementMethod(LinkMovementMethod.getInstance())
        bottomDesc.setMovementMethod(object : TextViewHyperLinkCallback() {
            override fun onLinkClick(linkLabel: String?) {
                // Blank or null labels are ignored, and any label other than the EULA tag does
                // nothing.
                if (linkLabel.isNullOrBlank())
                    return
                if(linkLabel.equals(CPC_EULA_TAG))
                    showDialog(WIZARD_EULA)
            }
        })

        // The top description comes from a brand-dependent string helper.
        descTop.setText(WizardBrandedString.getTopDesc(activity))

    }

    override fun getPresenterClass(): Class<WizardWelcomePresenter> {
        return WizardWelcomePresenter::class.java
    }

    override fun getTitle(): String? {
        return null
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // Only the EULA id gets a custom dialog; any other id falls through to the base class.
        if (which == WIZARD_EULA) {
            return ScreenHolderDialog.builder(activity)
                .screen(EWizardScreenList.WIZARD_EULA)
                .style(11)
                .setCancelable(false)
                .bundle(data)
                .build()
        }

        return super.createDialog(which, data)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        // Used by showScreenForResult when getting started needs the data collection screen first.
        if(whichScreen == EWizardScreenList.WIZARD_DATA_COLLECTION){
            return ScreenHolderDialog.builder(activity)
                .screen(EWizardScreenList.WIZARD_DATA_COLLECTION)
                .style(11)
                .setCancelable(false)
                .bundle(data)
                .build()
        }
        return super.createDialogForResult(whichScreen, data)
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Any message from the data collection screen advances the wizard, whatever the bundle
        // holds.
        if(sender == EWizardScreenList.WIZARD_DATA_COLLECTION){
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }
}
