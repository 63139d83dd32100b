package com.lanvino.voip.composeui.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle

/** The colours of the enclosing [ComposeBriaMaterialTheme]. */
object ComposeApplicationTheme {
    val colors: ApplicationColors
        @Composable @ReadOnlyComposable get() = ApplicationColors(MaterialTheme.colors)

    val typography: ApplicationTypography
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography.let { ApplicationTypography(it.body1, it.h1, it.caption) }
}

/** The colours of the enclosing [ComposeBriaMaterialTheme]; the brand's colour is its primary one. */
class ApplicationColors(colors: Colors) {
    val primary = colors.primary
    val background = colors.background
    val onBackground = colors.onBackground
    val error = colors.error
    val brandDefault = colors.primary
}

/** The text styles of the enclosing [ComposeBriaMaterialTheme]. */
class ApplicationTypography(val body: TextStyle, val h1: TextStyle, val iconSubText: TextStyle)
