/*
 * Padded placeholder composables for a screen's loading, error, info and no-result states.
 */
package com.lanvino.voip.composeui.accessories.screenstates

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvino.voip.R

/** A progress indicator over [text]. */
@Composable
fun LoadingScreen(text: String) = Column(Modifier.padding(16.dp)) {
    CircularProgressIndicator()
    Text(text)
}

/**
 * Renders exactly like InfoScreen below: padded text with no styling of its own.
 */
@Composable
fun ErrorScreen(text: String) = Text(text, Modifier.padding(16.dp))

@Composable
fun InfoScreen(text: String) = Text(text, Modifier.padding(16.dp))

/** Nothing matched the search. */
@Composable
fun NoResultScreen() = Text(stringResource(R.string.tNoResults), Modifier.padding(16.dp))
