/*
 * Builds the call-heads explanation in code, with no layout file, and sends both choices on to the
 * coordinator's next page. OK marks the presenter's message as completed and then opens the
 * overlay permission settings. The result comes back through onActivityResult, which moves on only
 * when the request code and that flag both match.
 */
package com.lanvino.voip.ui.wizard.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import com.lanvino.voip.ui.wizard.presenters.CallHeadPresenter

/** Explains call heads; OK opens the system page that lets the app draw over other apps, Skip goes on without. */
internal class CallHeadScreen : AbstractScreen<CallHeadPresenter, ViewBinding>() {
    override fun getPresenterClass() = CallHeadPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCallHeadsTitle)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(inflater.context).apply { text = presenter.message })
        root.addView(Button(inflater.context).apply {
            setText(R.string.tOk)
            onClick {
                // This is set before the activity is left, so that onActivityResult below accepts
                // the result.
                presenter.messageCompleted = true
                // The package: URI opens the overlay page for this app rather than the list of all
                // apps.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
                activity.startActivityForResult(intent, REQUEST_OVERLAY)
            }
        })
        root.addView(Button(inflater.context).apply {
            setText(R.string.tSkip)
            onClick { coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT) }
        })
        return ViewBinding { root }
    }

    /** Back from the system page, granted or not, the wizard goes on. */
    override fun onActivityResult(context: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode and data are ignored, so a denial moves on just like a grant. A result with
        // any other request code does nothing.
        if (requestCode == REQUEST_OVERLAY && presenter.messageCompleted) coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }

    private companion object {
        /**
         * This is the request code for the overlay page. PhoneStateScreen uses 4202, so the two
         * results can be told apart.
         */
        const val REQUEST_OVERLAY = 4201
    }
}
