/*
 * Builds three buttons in code. A tap publishes a Bundle whose CHOOSER_ACTION is gallery, camera
 * or file, then dismisses the dialog. If the screen is destroyed with no tap, onDestroy publishes
 * none, so the screen that asked gets an answer either way.
 */
package com.lanvino.voip.ui.main.settings.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen

/** Asks where a page's file comes from and hands the answer (CHOOSER_ACTION) to the screen that asked. */
class WebViewChooserScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {
    companion object {
        const val CHOOSER_ACTION = "CHOOSER_ACTION"
        const val CHOOSER_ACTION_GALLERY = "gallery"
        const val CHOOSER_ACTION_CAMERA = "camera"
        const val CHOOSER_ACTION_FILE = "file"
        /**
         * Published only by onDestroy, when no button was tapped.
         */
        const val CHOOSER_ACTION_NONE = "none"
    }

    /**
     * Set by answer, so onDestroy knows whether the user already picked.
     */
    private var answered = false

    override fun getPresenterClass(): Class<out AbstractPresenter>? = null

    override fun getTitle() = ""

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        listOf("Gallery" to CHOOSER_ACTION_GALLERY, "Camera" to CHOOSER_ACTION_CAMERA, "Files" to CHOOSER_ACTION_FILE)
            .forEach { (label, action) -> list.addView(Button(inflater.context).apply { text = label; onClick { answer(action); dismissScreenHolderDialog() } }) }
        return ViewBinding { list }
    }

    private fun answer(action: String) {
        answered = true
        publishResult(Bundle().apply { putString(CHOOSER_ACTION, action) })
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        if (!answered) answer(CHOOSER_ACTION_NONE)
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}
