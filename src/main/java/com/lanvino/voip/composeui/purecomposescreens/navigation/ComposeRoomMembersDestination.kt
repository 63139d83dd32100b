/*
 * Shows a room's member list, taking the room id from the route's roomMembers argument or else
 * from the main view model's navigation bundle. An error screen appears when neither gives a
 * nonzero id. The activity-scoped members view model is set back to not initiated when a route id
 * is present or the bundle id differs from its current room. Its add-members callback navigates
 * with a numeric suffix taken from the start bundle.
 */
package com.lanvino.voip.composeui.purecomposescreens.navigation

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.errorscreen.ComposeErrorScreen
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members.ComposeRoomMembersScreen
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members.ComposeRoomMembersViewModel

class ComposeRoomMembersDestination(
    private val startBundle: Bundle?,
    private val mainViewModel: ComposeMainViewModel,
    private val navHostController: NavHostController
) {
    @Composable
    fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        Log.d(
            TAG,
            "ComposeNavHostControllerPrimary: ${backStackEntry.arguments?.getLong("roomMembers")} ${backStackEntry.arguments?.getLong("ROOM_MEMBERS_ROOM_ID")}"
        )
        // Bundle.getLong returns 0 for a missing key, so 0 counts as no id. Remember keeps the
        // first value read for as long as this composition lives.
        val arguments = remember { backStackEntry.arguments?.getLong("roomMembers") }
        val roomId = remember { mainViewModel.navigationBundle?.getLong("ROOM_MEMBERS_ROOM_ID") }
        val localViewModelStoreOwner = LocalContext.current as ComponentActivity
        val membersViewModel: ComposeRoomMembersViewModel = viewModel(
            ComposeRoomMembersViewModel::class.java,
            viewModelStoreOwner = localViewModelStoreOwner
        )

        if ((arguments != null && arguments != 0L) || (roomId != null && roomId != 0L && membersViewModel.currentRoomId != roomId)) {
            Log.d(
                TAG,
                "ComposeNavHostControllerPrimary: $roomId ${membersViewModel.currentRoomId}"
            )
            membersViewModel.setUiStateToNotInitiated()
        }

        // getInt also returns 0 when the key is absent, so both a missing value and a zero become
        // "36", while a stored 12 becomes "12".
        val addWithStartingId =
            startBundle?.getInt("composeStartsWithScreen")?.takeIf { it != 0 }?.toString()
                ?: "36"

        if ((arguments != null && arguments != 0L) || (roomId != null && roomId != 0L)) {
            ComposeRoomMembersScreen(
                roomId = if (arguments != null && arguments != 0L) arguments else roomId!!,
                viewModel = membersViewModel,
                navigateToComposeAddMembersScreen = {
                    navHostController.navigate(
                        route = ComposeScreens.ComposeAddMembersScreen.route + "/{$addWithStartingId}".replace(
                            "{$addWithStartingId}",
                            addWithStartingId
                        )
                    )
                }
            )
        } else {
            ComposeErrorScreen(stringResource(R.string.tRoomNotAvailable))
        }
    }
}
