package com.lanvino.common.uiframework.coloring

import android.graphics.Color

object Coloring {
    /** The same hue with 80% of its brightness. */
    @JvmStatic
    fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /** A color setting ("#RRGGBB" or "#AARRGGBB"); black when unset. */
    @JvmStatic
    fun decodeColor(color: String): Int = if (color.isEmpty()) Color.BLACK else Color.parseColor(color)
}
