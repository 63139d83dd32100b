/*
 * Steps through the presenter's what's-new pages in one TextView, with each page's drawable above
 * its title and description. The page index is a field that the show lambda reads at each call, so
 * Next only advances the index and redraws. Both reaching the end of the pages and pressing Skip
 * run complete, which stores the revision and then asks for the next wizard page.
 */
package com.lanvino.voip.ui.wizard.screens

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.WhatsNewPresenter

/** What's new, a page at a time; after the last page, or on Skip, this revision's what's new is completed. */
internal class WhatsNewScreen : AbstractScreen<WhatsNewPresenter, ViewBinding>() {
    private var page = 0

    override fun getPresenterClass() = WhatsNewPresenter::class.java

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        // Null entries are dropped, so the indexes count only real pages.
        val pages = presenter.getData().filterNotNull()
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        val text = TextView(inflater.context)
        val show = {
            text.setCompoundDrawablesWithIntrinsicBounds(0, pages[page].drawable, 0, 0)
            text.text = "${pages[page].title}\n${pages[page].description}"
        }
        show()
        root.addView(text)
        root.addView(Button(inflater.context).apply {
            setText(R.string.tNext)
            // The increment comes first. With 3 pages, the first two clicks show pages 1 and 2,
            // and the third click makes page 3, which is not below 3, so complete runs.
            onClick { if (++page < pages.size) show() else complete() }
        })
        root.addView(Button(inflater.context).apply {
            setText(R.string.tSkip)
            visibility = if (presenter.shouldShowSkipButton()) View.VISIBLE else View.GONE
            onClick { complete() }
        })
        return ViewBinding { root }
    }

    private fun complete() {
        presenter.storeWhatsNewCompleteRevision()
        coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }
}
