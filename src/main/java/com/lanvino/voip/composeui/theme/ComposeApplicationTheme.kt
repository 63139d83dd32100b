package com.lanvino.voip.composeui.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** The colours of the enclosing [ComposeBriaMaterialTheme]. */
object ComposeApplicationTheme {
    val colors: Colors
        @Composable @ReadOnlyComposable get() = MaterialTheme.colors
}
