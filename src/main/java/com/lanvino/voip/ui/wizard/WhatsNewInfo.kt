package com.lanvino.voip.ui.wizard

/** A page of what's new. */
data class WhatsNewInfo(val drawable: Int, val title: String, val description: String, val selected: Boolean)
