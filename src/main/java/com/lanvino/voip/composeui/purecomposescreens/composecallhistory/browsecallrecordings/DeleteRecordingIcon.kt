/*
 * Draws the filled delete icon in the theme's onBackground colour. Its accessibility description
 * is built from a string resource that includes the recording's file name.
 */
package com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanvino.voip.R
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

@Composable
fun DeleteRecordingIcon(recordedFile: String?) {
    // A null file name is replaced with an empty string, so the resource formatting always
    // receives a non-null argument.
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = stringResource(id = R.string.tDeleteRecording, recordedFile ?: ""),
        tint = ComposeApplicationTheme.colors.onBackground
    )
}
