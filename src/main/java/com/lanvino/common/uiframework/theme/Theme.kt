package com.lanvino.common.uiframework.theme

import android.content.Context
import android.content.res.Configuration

/** The app's theme: dark while the system's night mode is on. */
class Theme(private val context: Context) {
    val isDarkMode: Boolean
        get() = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
