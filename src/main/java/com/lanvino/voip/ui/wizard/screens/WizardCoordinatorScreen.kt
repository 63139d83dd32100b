package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

/**
 * Shows the wizard's pages one after the other. After the last page, or when the user goes back past
 * the first one, the wizard ends.
 */
class WizardCoordinatorScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    private val pages = listOf(EWizardScreenList.WIZARD_WELCOME)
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
        page++
        if (page < pages.size) super.goTo(pages[page], data) else activity.finish()
    }
}
