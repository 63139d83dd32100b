/*
 * Draws the filled share icon, tinted with the theme's onBackground colour. Its content
 * description is formatted from a resource string that takes the recording's file name.
 */
package com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanvino.voip.R
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

@Composable
fun ShareRecordingIcon(recordedFile: String?) {
    // The elvis operator substitutes an empty string for a missing file name, so stringResource
    // always gets a non-null format argument.
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = stringResource(id = R.string.tShareRecording, recordedFile ?: ""),
        tint = ComposeApplicationTheme.colors.onBackground
    )
}
