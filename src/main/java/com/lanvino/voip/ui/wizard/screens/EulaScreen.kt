/*
 * Shows the licence text in a scrolling area above a single OK button, built in code with no
 * presenter. OK only dismisses the dialog that holds the screen, and nothing is stored.
 */
package com.lanvino.voip.ui.wizard.screens

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** The licence agreement, shown in a dialog from the welcome page; OK closes it. */
internal class EulaScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    /**
     * With a null presenter class, this screen neither reads nor writes any setting.
     */
    override fun getPresenterClass(): Class<AbstractPresenter>? = null

    override fun getTitle(): String = getString(R.string.tEulaTitle)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // A height of 0 with a weight of 1 gives the ScrollView all the space the button leaves
        // over, so a long text scrolls while OK stays on screen.
        root.addView(ScrollView(inflater.context).apply { addView(TextView(inflater.context).apply { setText(R.string.tEulaText) }) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(Button(inflater.context).apply {
            setText(R.string.tOk)
            onClick { dismissScreenHolderDialog() }
        })
        return ViewBinding { root }
    }
}
