package com.lanvino.common.uiframework.branding

import android.widget.ImageView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.coloring.Coloring

/** Colors views with the brand's colors, which the settings hold. */
class Branding(private val settings: Settings) {
    /** Tints [logo] with the color of [setting], when the brand sets one. */
    fun colorLogo(logo: ImageView, setting: ESetting) {
        val color = settings.getStr(setting)
        if (color.isNotEmpty()) logo.setColorFilter(Coloring.decodeColor(color))
    }
}
