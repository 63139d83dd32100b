/*
 * Builds the What's New pages from parallel resource arrays of images, titles and descriptions,
 * choosing the image set for dark or light theme and branding the text. It also stores the build
 * version code once the pages are completed, gives a contrast colour for the nav bar, and shows a
 * skip button only when more than one page exists.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.content.res.TypedArray
import android.text.TextUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.theme.Theme
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Utils
import com.lanvino.common.wizard.WizardManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

internal class WhatsNewPresenter : AbstractPresenter() {

    private val settings: ISettings<ESetting?>
        get() = BriaGraph.getSettings()

    private val wizardManager: WizardManager
        get() = BriaGraph.getWizardManager()

    private val theme: Theme
        get() = BriaGraph.getTheme()

    fun getData(): MutableList<WhatsNewInfo?> {
        val data: MutableList<WhatsNewInfo?> = ArrayList<WhatsNewInfo?>()

        val drawables: TypedArray
        // Both drawable arrays are read at the same position as the title array, so their entries
        // must line up with the titles.
        if (theme.isDarkMode) {
            drawables = resources.obtainTypedArray(R.array.whats_new_drawables_dark)
        } else {
            drawables = resources.obtainTypedArray(R.array.whats_new_drawables)
        }
        val titles = context.getResources().getStringArray(R.array.whats_new_title_array)
        val descriptions = context.getResources().getStringArray(R.array.whats_new_description_array)
        for (i in 0..<titles.size) {
            // A blank title skips that position entirely, dropping its image and description too;
            // titles ["A", "", "B"] build two pages from indices 0 and 2.
            if (!TextUtils.isEmpty(titles[i])) {
                // An empty description array gives every page an empty description.
                val description: String = if (descriptions.size > 0) LocalString.getBrandedString(
                    context,
                    descriptions[i]
                ) else ""
                data.add(
                    WhatsNewInfo(
                        drawables.getResourceId(i, 0),
                        LocalString.getBrandedString(context, titles[i]),
                        description,
                        false
                    )
                )
            }
        }
        // The TypedArray is recycled only after every page has already read its drawable id.
        drawables.recycle()
        return data
    }

    val navBarContrastColor: Int
        get() {
            // Decodes the nav bar colour string stored in settings and returns the colour that
            // contrasts with it.
            val color = Coloring.decodeColor(settings.getStr(ESetting.ColorNavBar))
            return Coloring.getContrastColor(color)
        }

    fun storeWhatsNewCompleteRevision() {
        settings.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(context))
    }

    fun shouldShowSkipButton(): Boolean {
        // Rebuilds the whole page list just to count it; two or more non-blank titles show the
        // skip button.
        return getData().size > SINGLE_PAGE
    }

    companion object {
        private const val SINGLE_PAGE = 1
    }
}
