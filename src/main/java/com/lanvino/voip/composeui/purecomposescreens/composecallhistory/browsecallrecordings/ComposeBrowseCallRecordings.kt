/*
 * The screen for call recordings. It starts loading in the view model, which cleans up old
 * recordings on the IO dispatcher and then lists them. It renders each file name with play, share
 * and delete buttons. Delete only sets the view model's pendingDelete, and the confirmation then
 * animates in under that one row.
 */
package com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvino.common.controller.calllog.recordings.RecordingFileManager
import com.lanvino.voip.R

/** The recordings route (start int 51): each recording with play, share and delete; delete asks first. */
@Composable
fun ComposeBrowseCallRecordings(viewModel: BrowseCallRecordingsViewModel = viewModel()) {
    // Keyed on the view model, so the list loads once per view model instance and not on each
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }
    val recordings by viewModel.recordings.collectAsState()
    val pending by viewModel.pendingDelete.collectAsState()
    // Captured here because click lambdas run outside composition and cannot read LocalContext
    // themselves.
    val context = LocalContext.current
    if (recordings.isEmpty()) Text(stringResource(R.string.msgNoRecordingsAvailable), Modifier.padding(16.dp))
    LazyColumn {
        // File names are the item keys, so the list must not contain the same name twice.
        items(recordings, key = { it }) { name ->
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f))
                    IconButton(onClick = { RecordingFileManager.openRecordPlayer(name) }) { PlayRecordingIcon(name) }
                    IconButton(onClick = { RecordingFileManager.shareRecord(name, context) }) { ShareRecordingIcon(name) }
                    IconButton(onClick = { viewModel.pendingDelete.value = name }) { DeleteRecordingIcon(name) }
                }
                // pendingDelete holds one name, so at most one row shows its confirmation; a tap
                // on another delete button moves it.
                AnimatedVisibility(pending == name) { ConfirmDeleteContent(viewModel) }
            }
        }
    }
}
