package com.lanvino.common.uiframework.coloring

import android.graphics.Color
import androidx.core.graphics.ColorUtils

object Coloring {
    /** The same hue with 80% of its brightness. */
    @JvmStatic
    fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /** Black on light colours, white on dark (and transparent) ones. */
    @JvmStatic
    fun getContrastColor(color: Int): Int = if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE

    /** A color setting ("#RRGGBB" or "#AARRGGBB"); black when unset. */
    @JvmStatic
    fun decodeColor(color: String?): Int = if (color.isNullOrEmpty()) Color.BLACK else Color.parseColor(color)
}
