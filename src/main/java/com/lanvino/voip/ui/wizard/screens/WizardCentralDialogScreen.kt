/*
 * Lists the presenter's non-null items as texts, each with its icon on the left, followed by one
 * OK button. OK records both the welcome screen and the central screen as done, and only then asks
 * the coordinator for the next page.
 */
package com.lanvino.voip.ui.wizard.screens

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.WizardCentralDialogPresenter

/** Lists the pages the wizard is about to show; OK completes it and goes on to them. */
internal class WizardCentralDialogScreen : AbstractScreen<WizardCentralDialogPresenter, ViewBinding>() {
    override fun getPresenterClass() = WizardCentralDialogPresenter::class.java

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        for (item in presenter.data().filterNotNull()) {
            root.addView(TextView(inflater.context).apply {
                // The arguments are the left, top, right and bottom drawable ids, where 0 means no
                // drawable.
                setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0)
                text = "${item.title}\n${item.description}"
            })
        }
        root.addView(Button(inflater.context).apply {
            setText(R.string.tOk)
            onClick {
                // Both calls to store come before goTo, so they have run by the time the next page
                // is chosen.
                presenter.storeWelcomeScreen()
                presenter.storeCentralScreen()
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }
        })
        return ViewBinding { root }
    }
}
