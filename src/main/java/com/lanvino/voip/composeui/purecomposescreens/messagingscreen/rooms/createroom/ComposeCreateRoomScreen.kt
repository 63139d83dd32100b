/*
 * Shows one text field whose meaning depends on join, and a button that asks the activity-scoped
 * create-room view model to create or join; failures come back through its error flow.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.createroom

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvino.voip.R

/**
 * The create-room route ([join] false: a name, the members chosen through [addMembers], Create) or the join-room
 * route (a room address, Join); the room's conversation opens through [open] once it is joined, else the server's
 * reason shows.
 */
@Composable
fun ComposeCreateRoomScreen(join: Boolean, open: (Bundle) -> Unit, addMembers: () -> Unit) {
    // Activity-scoped, so this is the same instance the add-members screen fills, and its chosen
    // buddies list here.
    val model = viewModel<ComposeCreateRoomViewModel>(LocalContext.current as ComponentActivity)
    // rememberSaveable keeps the typed text across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    val error by model.error.collectAsState()
    Column(Modifier.padding(16.dp)) {
        TextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(if (join) R.string.tRoomAddress else R.string.tRoomName)) })
        if (!join) {
            // selectedBuddies is a snapshot list, so additions made on the add-members screen show
            // when this screen recomposes.
            model.selectedBuddies.forEach { Text(it.formattedNames.nameForDisplay) }
            Button(addMembers) { Text(stringResource(R.string.tAddMembers)) }
        }
        // Disabled while the text is empty or only whitespace.
        Button({ if (join) model.join(text, open) else model.create(text, open) }, enabled = text.isNotBlank()) {
            Text(stringResource(if (join) R.string.tJoinRoom else R.string.tCreateRoom))
        }
        // The message stays until a later request succeeds.
        error?.let { Text(it) }
    }
}
