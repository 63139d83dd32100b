/*
 * Builds the two offers in code, each as a price text and a Subscribe button that hands the
 * activity to the presenter's subscribe call. The screen listens to the presenter only between
 * onStart and onStop. onPresenterEvent moves the wizard on when SUBSCRIBED arrives and ignores
 * every other event type.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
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
import com.lanvino.voip.ui.wizard.presenters.SubscriptionPresenter

/** The subscription offers, monthly and annual; once the presenter reports SUBSCRIBED the wizard goes on. */
internal class SubscriptionScreen : AbstractScreen<SubscriptionPresenter, ViewBinding>() {
    override fun getPresenterClass() = SubscriptionPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSubscriptionTitle)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // The price is formatted into the string resource as its argument. The text is fixed when
        // the view is built, so a later price change does not appear.
        root.addView(TextView(inflater.context).apply { text = activity.getString(R.string.tSubscriptionMonthly, presenter.priceMonthly) })
        root.addView(Button(inflater.context).apply {
            setText(R.string.tSubscribe)
            onClick { presenter.subscribeMonthly(activity) }
        })
        root.addView(TextView(inflater.context).apply { text = activity.getString(R.string.tSubscriptionAnnual, presenter.priceYearly) })
        root.addView(Button(inflater.context).apply {
            setText(R.string.tSubscribe)
            onClick { presenter.subscribeYearly(activity) }
        })
        return ViewBinding { root }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // The screen subscribes after super.onStart and unsubscribes before super.onStop, so
        // events arrive only while it is started.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe(this)
        super.onStop(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == SubscriptionPresenter.Events.SUBSCRIBED) coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }
}
