/*
 * Shows a right-aligned prompt for confirming the deletion of a call recording: a question line,
 * then a row holding No and Yes text buttons. Their click handlers come from helper functions that
 * take the view model. Because this is an extension on AnimatedVisibilityScope, it can only be
 * called inside an AnimatedVisibility content block, so it appears and disappears with that
 * parent's animation.
 */
package com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanvino.voip.R
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

@Composable
fun AnimatedVisibilityScope.ConfirmDeleteContent(
    viewModel: BrowseCallRecordingsViewModel,
) {
    // Sizes itself to its content and aligns each child to the end edge, so the button row sits
    // under the right end of the question text.
    Column(
        modifier = Modifier
            .padding(top = 16.dp)
            .wrapContentWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Text(
            text = stringResource(R.string.tAreYouSureDialog),
            color = ComposeApplicationTheme.colors.onBackground,
            style = ComposeApplicationTheme.typography.body
        )
        // A fixed 8 dp gap separates the question from the buttons.
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // NoRecordingClick and YesRecordingClick run during composition and must return the ()
            // -> Unit that clickable expects. They run again on every recomposition of this
            // content.
            Text(
                text = stringResource(R.string.tNo),
                modifier = Modifier.clickable(onClick = NoRecordingClick(viewModel)),
                color = ComposeApplicationTheme.colors.primary,
                style = ComposeApplicationTheme.typography.h1
            )
            // A 24 dp gap keeps the No and Yes tap targets apart.
            Spacer(modifier = Modifier.width(24.dp))
            Text(
                text = stringResource(R.string.tYes),
                modifier = Modifier.clickable(onClick = YesRecordingClick(viewModel)),
                color = ComposeApplicationTheme.colors.primary,
                style = ComposeApplicationTheme.typography.h1
            )
        }
    }
}
