package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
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

    /** A touch ripple in the color of [setting], inside the view's bounds, when the brand sets one. */
    fun rippleOnTouchBounded(view: View, setting: ESetting) {
        val color = settings.getStr(setting)
        if (color.isNotEmpty()) view.background =
            RippleDrawable(ColorStateList.valueOf(Coloring.decodeColor(color)), view.background, ColorDrawable(Color.WHITE))
    }

    /** The brand's tint, for highlights. */
    fun getColorBrandTint() = BrandColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)))
}

/** A brand color as an ARGB [value]. */
class BrandColor(val value: Int)
