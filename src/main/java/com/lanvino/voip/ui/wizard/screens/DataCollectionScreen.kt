/*
 * Shows the consent question as a text with Yes and No buttons, has no presenter, and sends both
 * buttons to answer. answer writes the consent and the completion flag, closes the dialog that
 * holds the screen, and publishes a result.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** Asks for consent to analytics data collection; the answer is stored, the dialog closes and the answer goes to the welcome page. */
internal class DataCollectionScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    override fun getPresenterClass(): Class<AbstractPresenter>? = null

    override fun getTitle(): String = getString(R.string.tDataCollectionTitle)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(inflater.context).apply { setText(R.string.tDataCollectionText) })
        root.addView(Button(inflater.context).apply { setText(R.string.tYes); onClick { answer(true) } })
        root.addView(Button(inflater.context).apply { setText(R.string.tNo); onClick { answer(false) } })
        return ViewBinding { root }
    }

    private fun answer(consent: Boolean) {
        // Both settings go on one transaction and are written by the single commitUpdates call.
        // WizardDataCollectionCompleted is set to true for either answer, so only the analytics
        // flag carries the choice.
        val transaction = BriaGraph.settings.startTransaction()
        transaction.set(ESetting.FeatureFirebaseAnalyticsEnabled, consent)
        transaction.set(ESetting.WizardDataCollectionCompleted, true)
        transaction.commitUpdates()
        // The dialog is dismissed before the result is published. The Bundle is empty, so the
        // consent itself exists only in the settings written above.
        dismissScreenHolderDialog()
        publishResult(Bundle())
    }
}
