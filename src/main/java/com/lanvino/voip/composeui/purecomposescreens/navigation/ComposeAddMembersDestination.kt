/*
 * Sets the toolbar title and the navigation data for the add-members destination, then shows
 * ComposeAddMembersScreen. The title comes from the start bundle or from the back stack entry's
 * arguments. The bundle handed to the screen is the start bundle, or a new one when the route
 * carries addMembersCalledFrom and no start bundle exists. Unless the start destination is the
 * create-room route, an activity-scoped view model is picked by start destination, and its search
 * and selection state is reset when the start bundle names a new dialog id.
 */
package com.lanvino.voip.composeui.purecomposescreens.navigation

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers.ComposeAddMembersInterface
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers.ComposeAddMembersScreen
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers.ComposeAddMembersViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.createroom.ComposeCreateRoomViewModel
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members.ComposeRoomMembersViewModel

/**
 * Keeps the optional start bundle, the main view model whose toolbar title is set, and the start
 * destination route that decides which view model's state may be reset.
 */
class ComposeAddMembersDestination(
    private val startBundle: Bundle?,
    private val mainViewModel: ComposeMainViewModel,
    private val startDestination: String
) {
    @Composable
    fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {

        // The start bundle's title, when present, takes precedence over the navigation argument
        var membersTitle = remember { backStackEntry.arguments?.getString("membersTitle") }
        if (startBundle != null && startBundle.containsKey("membersTitle")) {
            membersTitle = startBundle.getString("membersTitle")
        }
        // Known keys map to string resources. For example, "composeShowImage" gives
        // tAddParticipant, an unknown key falls back to the screen's label, and a missing title
        // uses tAddMembers.
        if (membersTitle != null) {
            mainViewModel.setToolbarTitle(
                when (membersTitle) {
                    "addMembersTitle" -> stringResource(R.string.tAddMembers)
                    "selectMembersTitle", "composeShowImage" -> stringResource(R.string.tAddParticipant)
                    else -> ComposeScreens.ComposeAddMembersScreen.label
                }
            )
        } else {
            mainViewModel.setToolbarTitle(stringResource(R.string.tAddMembers))
        }

        var addMembersArguments = startBundle
        if (backStackEntry.arguments?.containsKey("addMembersCalledFrom") == true) {
            Log.d(
                TAG,
                "ComposeNavHostControllerPrimary: ${backStackEntry.arguments?.containsKey("addMembersCalledFrom")}"
            )
            // A non-null startBundle is reused as the same instance, so the putInt below also
            // writes into startBundle; otherwise a new empty Bundle is passed on.
            addMembersArguments = startBundle ?: Bundle()
            val addMembersCalledFrom =
                backStackEntry.arguments!!.getString("addMembersCalledFrom")!!
            // The digit check comes before toInt. A value of "36" stores 36 under
            // composeStartsWithScreen, while any other number leaves the bundle unchanged.
            if (TextUtils.isDigitsOnly(addMembersCalledFrom)) {
                if (addMembersCalledFrom.toInt() == 36) {
                    if (addMembersArguments != null) {
                        addMembersArguments.putInt(
                            "composeStartsWithScreen", addMembersCalledFrom.toInt()
                        )
                    }
                }
            }
        }

        if (startDestination != ComposeScreens.ComposeCreateRoomScreen.route) {
            // Each cast throws ClassCastException if the context is not a ComponentActivity.
            // Activity scoping makes these view models outlive this destination.
            val localViewModelStoreOwnerAddMembers = LocalContext.current as ComponentActivity
            val addMembersViewModel: ComposeAddMembersViewModel = viewModel(
                ComposeAddMembersViewModel::class.java,
                viewModelStoreOwner = localViewModelStoreOwnerAddMembers,
            )

            val localViewModelStoreOwnerMembers = LocalContext.current as ComponentActivity
            val membersViewModel: ComposeRoomMembersViewModel = viewModel(
                ComposeRoomMembersViewModel::class.java,
                viewModelStoreOwner = localViewModelStoreOwnerMembers,
            )

            val localViewModelStoreOwnerCreate = LocalContext.current as ComponentActivity
            val createRoomViewModel: ComposeCreateRoomViewModel = viewModel(
                ComposeCreateRoomViewModel::class.java,
                viewModelStoreOwner = localViewModelStoreOwnerCreate,
            )

            // The room-members and add-members routes select their own view model, and unlisted
            // routes fall back to addMembersViewModel.
            val addMembersInterface: ComposeAddMembersInterface = when (startDestination) {
                ComposeScreens.ComposeRoomMembersScreen.route -> membersViewModel
                ComposeScreens.ComposeAddMembersScreen.route -> addMembersViewModel
                ComposeScreens.ComposeCreateRoomScreen.route -> createRoomViewModel
                else -> addMembersViewModel
            }
            var lastOpenedDialogID = 0
            val localStartBundle = startBundle
            if (localStartBundle != null) {
                if (localStartBundle.containsKey("composeStartingScreenId")) {
                    lastOpenedDialogID = localStartBundle.getInt("composeStartingScreenId")
                }
            }
            // A reset happens only when a nonzero id came from the start bundle and differs from
            // the stored one. For example, stored 5 and bundle 7 clears the search and selection,
            // picks the first dropdown value and stores 7, so later recompositions with 7 change
            // nothing.
            if (addMembersInterface.dropDownSelectedValue.isNotEmpty() && lastOpenedDialogID != 0 && lastOpenedDialogID != addMembersInterface.lastOpenedDialogID) {
                addMembersInterface.selectedDropDownValue =
                    addMembersInterface.dropDownValues[0]
                addMembersInterface.searchedFor = ""
                addMembersInterface.clearListOfSelectedBuddies()
                addMembersInterface.lastOpenedDialogID = lastOpenedDialogID
            }
        }
        ComposeAddMembersScreen(
            navigationData = addMembersArguments,
            mainViewModel = mainViewModel,
            startDestination = startDestination
        )
    }

}
