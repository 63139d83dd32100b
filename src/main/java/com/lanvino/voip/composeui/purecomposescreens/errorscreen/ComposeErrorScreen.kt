package com.lanvino.voip.composeui.purecomposescreens.errorscreen

import androidx.compose.runtime.Composable
import com.lanvino.voip.composeui.accessories.screenstates.ErrorScreen

/** A destination that cannot be shown: [text] says why. */
@Composable
fun ComposeErrorScreen(text: String) = ErrorScreen(text)
