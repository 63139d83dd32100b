package com.lanvino.voip.ui.main.settings.about

/** A line of the About list; a line with a [url] opens it when clicked. */
data class AboutText(val text: String, val url: String? = null)
