/*
 * Gives the About screen its data: the branded text color, whether a GUI element is visible, and
 * the list lines. Each value is read from BriaGraph on every call.
 */
package com.lanvino.voip.ui.main.settings.about

import android.net.Uri
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.util.Utils

class AboutScreenPresenter : AbstractKotlinPresenter() {
    /** The logo is a plain image to tint when the brand gives the About text a color. */
    val isUseRawLogoImages: Boolean
        get() = getAboutTextColor().isNotEmpty()

    fun getAboutTextColor(): String = BriaGraph.settings.getStr(ESetting.ColorAboutText)

    fun shouldShow(element: EGuiElement) = BriaGraph.guiVisibilityStore.getGuiVisibility(element) == EGuiVisibility.Visible

    /**
     * Always holds the name-and-version line and the build line, plus a Developer mode line only
     * when dev mode is allowed; none of them has a url.
     */
    fun data(): List<AboutText> = listOfNotNull(
        AboutText("${Utils.Build.getApplicationName(context)} ${Utils.Build.getVersion(context)}"),
        AboutText("Build ${Utils.Build.getRevision(context)}"),
        if (BriaGraph.clientConfig.isDevModeAllowed) AboutText("Developer mode") else null
    )

    /**
     * Null when the item has no url.
     */
    fun getUrl(item: AboutText): Uri? = item.url?.let { Uri.parse(it) }
}
