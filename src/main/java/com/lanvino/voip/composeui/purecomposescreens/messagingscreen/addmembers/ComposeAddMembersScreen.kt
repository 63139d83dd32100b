/*
 * Lets the user pick roster buddies by search and checkboxes, then hands the picks to whichever
 * view model the navigation's start destination selects. The view models are scoped to the
 * activity, so selectedBuddies is the same list the room-members or create-room screen reads
 * afterwards. Add calls addSelectedMembers with the screen's arguments, then asks the main view
 * model to go back.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.createroom.ComposeCreateRoomViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members.ComposeRoomMembersViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens

/**
 * Chooses roster buddies: for the room whose members were shown, the room the arguments name, or the room being
 * created, by the navigation's start; Add hands them on and goes back.
 */
@Composable
fun ComposeAddMembersScreen(navigationData: Bundle?, mainViewModel: ComposeMainViewModel, startDestination: String) {
    val owner = LocalContext.current as ComponentActivity
    // Any other start destination, the join-room route included, gets ComposeAddMembersViewModel,
    // which invites into the room the arguments name.
    val choice: ComposeAddMembersInterface = when (startDestination) {
        ComposeScreens.ComposeRoomMembersScreen.route -> viewModel<ComposeRoomMembersViewModel>(owner)
        ComposeScreens.ComposeCreateRoomScreen.route -> viewModel<ComposeCreateRoomViewModel>(owner)
        else -> viewModel<ComposeAddMembersViewModel>(owner)
    }
    // Seeded from searchedFor, so a search typed earlier shows again while the view model lives.
    var search by remember { mutableStateOf(choice.searchedFor) }
    Column {
        Text(choice.dropDownSelectedValue, Modifier.padding(16.dp))
        // searchedFor is a plain field that buddies() reads; the local state is what makes the
        // list recompose with the new filter.
        TextField(search, { search = it; choice.searchedFor = it }, Modifier.fillMaxWidth())
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            choice.buddies().forEach { buddy ->
                val chosen = buddy in choice.selectedBuddies
                // selectedBuddies is a snapshot state list, so add or remove recomposes the row; a
                // buddy is added only when not chosen, so never twice.
                Row(Modifier.fillMaxWidth().toggleable(chosen) { if (it) choice.selectedBuddies.add(buddy) else choice.selectedBuddies.remove(buddy) }
                    .padding(16.dp)) {
                    Checkbox(chosen, null)
                    Text(buddy.formattedNames.nameForDisplay)
                }
            }
        }
        Button({
            // Runs before the back request; on the create-room view model it does nothing, so the
            // selection stays for create.
            choice.addSelectedMembers(navigationData)
            mainViewModel.backPresses.tryEmit(Unit)
        }, Modifier.padding(16.dp)) { Text(stringResource(R.string.tAdd)) }
    }
}
