/*
 * Wraps content in a MaterialTheme whose colours are the library's default dark palette when
 * darkTheme is true or the user's Theme reports dark mode, and the default light palette
 * otherwise.
 */
package com.lanvino.voip.composeui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import com.lanvino.common.uiframework.theme.Theme

@Composable
fun ComposeBriaMaterialTheme(darkTheme: Boolean, currentUserTheme: Theme, content: @Composable () -> Unit) {
    MaterialTheme(colors = if (darkTheme || currentUserTheme.isDarkMode) darkColors() else lightColors(), content = content)
}
