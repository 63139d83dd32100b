/*
 * The main compose screen: a NavHost inside a Scaffold with an app bar and three section tabs. The
 * start route is the matching section or start route, or else History. The current route is
 * published to the shared view model so the presenter can query it. Back presses arrive only
 * through viewModel.backPresses. They pop the NavHost while it has a previous entry, and otherwise
 * hand control back through onPopCurrentBackStackEntry. Conversations emitted on chatsToOpen go to
 * the create-message handler. Both collectors ignore events while this view is detached from the
 * window.
 */
package com.lanvino.voip.composeui.purecomposescreens.mainscreenitems

import android.os.Bundle
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.theme.Theme
import com.lanvino.voip.R
import com.lanvino.voip.composeui.DeviceType
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.createroom.ComposeCreateRoomScreen
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeAddMembersDestination
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeRoomMembersDestination
import com.lanvino.voip.composeui.purecomposescreens.composecallhistory.ComposeHistoryScreen
import com.lanvino.voip.composeui.purecomposescreens.composecallhistory.SingleUserCallHistory
import com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings.ComposeBrowseCallRecordings
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.composeui.purecomposescreens.settings.AboutRoute
import com.lanvino.voip.composeui.purecomposescreens.settings.ComposeSettingsScreen
import kotlinx.coroutines.flow.Flow

/**
 * The list order is the tab order, and the selected tab index is a position in this list.
 */
private val sections = listOf(
    ComposeScreens.ComposeHistoryScreen,
    ComposeScreens.ComposeInstantMessagingScreen,
    ComposeScreens.ComposeSettingsScreen
)

/** Routes a ComposeHolder start int may open besides the sections: the chat room routes, the call history ones, About. */
private val startRoutes = listOf(
    ComposeScreens.ComposeCreateRoomScreen,
    ComposeScreens.ComposeJoinRoomScreen,
    ComposeScreens.ComposeAddMembersScreen,
    ComposeScreens.ComposeRoomMembersScreen,
    ComposeScreens.ComposeBrowseCallRecordings,
    ComposeScreens.SingleUserCallHistory,
    ComposeScreens.ComposeAboutBriaEnterpriseScreen
)

/** The main screen: the app's title, its sections as tabs; a starting screen that is neither a section nor a start route starts on History. */
@Composable
fun ComposeMainScreen(
    viewModel: ComposeMainViewModel,
    startingScreen: String,
    startingArguments: Bundle?,
    deviceOrientationFlow: Flow<Int>?,
    deviceType: DeviceType,
    currentUserTheme: Theme,
    onPopCurrentBackStackEntry: () -> Unit,
    isDarkTheme: Boolean,
    coordinator: AbstractScreen<*, *>,
    showBottomSheetInterfaceFromCompose: (Bundle) -> Unit,
    handlingOfContactPermissionsDialogInJetpackCompose: () -> Unit,
    handlingOfCallDialFromPresenceInJetpackCompose: (Bundle) -> Unit,
    handlingOfCreateMessageForPresenceInJetpackCompose: (Bundle) -> Unit
) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost has placed its first entry.
    val current = backStackEntry?.destination?.route
    // Example: a route matching neither list falls back to History, which then sits at the bottom
    // of the back stack.
    val start = (sections + startRoutes).firstOrNull { it.route == startingScreen } ?: ComposeScreens.ComposeHistoryScreen
    viewModel.navigationBundle = startingArguments   // read while the first composition of the room members route runs
    // Set after each committed composition, so the presenter's destination query sees the route
    // actually being shown.
    SideEffect { viewModel.currentDestination = current }
    // The view model is the activity's; a holder under another screen is out of the window and lets its events go.
    val view = LocalView.current
    // chatsToOpen has no replay, so a chat emitted while this view is detached is dropped, not
    // delivered later.
    LaunchedEffect(viewModel) { viewModel.chatsToOpen.collect { if (view.isAttachedToWindow) handlingOfCreateMessageForPresenceInJetpackCompose(it) } }
    // Keyed on the remembered navController, so this collector lasts as long as the screen's
    // composition.
    LaunchedEffect(navController) {
        viewModel.backPresses.collect {
            if (!view.isAttachedToWindow) return@collect
            // Example: at the start route there is no previous entry, so the press leaves the
            // compose holder instead of popping.
            if (navController.previousBackStackEntry != null) navController.popBackStack() else onPopCurrentBackStackEntry()
        }
    }
    // The room title set through toolbarTitle shows only off the section routes; on a section tab
    // the app name shows even if a title is still set.
    Scaffold(
        topBar = {
            val roomTitle by viewModel.toolbarTitle.collectAsState()
            TopAppBar(title = { Text(roomTitle?.takeIf { sections.none { it.route == current } } ?: stringResource(R.string.app_name)) })
        },
        floatingActionButton = { if (current == ComposeScreens.ComposeHistoryScreen.route) DialButton(coordinator) },
        bottomBar = {
            TabRow(selectedTabIndex = sections.indexOfFirst { it.route == current }.coerceAtLeast(0)) {
                // coerceAtLeast(0) above means a non-section route, such as the room members
                // route, highlights the first tab.
                sections.forEach { section ->
                    Tab(
                        selected = section.route == current,
                        onClick = {
                            navController.navigate(section.route) {
                                // Pops everything above the start route before pushing the
                                // section. Example: start History, tap Messaging, then Settings,
                                // and the stack is History then Settings, so back returns to
                                // History.
                                popUpTo(start.route)
                                // Tapping the tab already on top does not push a second copy of
                                // it.
                                launchSingleTop = true
                            }
                        },
                        text = { Text(section.label) }
                    )
                }
            }
        }
    ) { padding ->
        // Back reaches the navigation through viewModel.backPresses alone, not while a screen covers this one.
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Remembered so the dispatcher survives recompositions. Nothing dispatches into it, so the
        // NavHost's own back handling never fires from the system back button.
        val ownBack = remember { object : OnBackPressedDispatcherOwner { override val onBackPressedDispatcher = OnBackPressedDispatcher(); override val lifecycle = lifecycle } }
        CompositionLocalProvider(LocalOnBackPressedDispatcherOwner provides ownBack) {
        // Any entry pushed by the NavHost above start.route can be popped by backPresses.
        NavHost(navController, startDestination = start.route, modifier = Modifier.padding(padding)) {
            composable(ComposeScreens.ComposeHistoryScreen.route) { ComposeHistoryScreen(coordinator) }

            composable(ComposeScreens.ComposeBrowseCallRecordings.route) { ComposeBrowseCallRecordings() }

            // The holder's starting bundle carries CALL_HISTORY_NUMBER for this route.
            composable(ComposeScreens.SingleUserCallHistory.route) { SingleUserCallHistory(startingArguments) }

            // The last handler puts the start int under the same key string as History's START
            // constant, to open a new compose holder.
            composable(ComposeScreens.ComposeInstantMessagingScreen.route) { com.lanvino.voip.composeui.purecomposescreens.messagingscreen.ComposeConversationsList(handlingOfCreateMessageForPresenceInJetpackCompose,
                { coordinator.flow(it).goTo(com.lanvino.voip.ui.main.misc.EMainScreenList.XMPP_BUDDY_DISPLAY) }, handlingOfCallDialFromPresenceInJetpackCompose,
                { coordinator.flow(Bundle().apply { putInt("composeStartsWithScreen", it) }).goTo(com.lanvino.voip.ui.main.misc.EMainScreenList.COMPOSE_HOLDER) }) }

            composable(ComposeScreens.ComposeSettingsScreen.route) { ComposeSettingsScreen(coordinator) }

            composable(ComposeScreens.ComposeAboutBriaEnterpriseScreen.route) { AboutRoute(viewModel, coordinator, navController) }

            composable(ComposeScreens.ComposeCreateRoomScreen.route) {
                // The same screen serves the create route with false and the join route with true.
                // Only creating goes on to add members; joining passes a no-op.
                ComposeCreateRoomScreen(false, handlingOfCreateMessageForPresenceInJetpackCompose) { navController.navigate(ComposeScreens.ComposeAddMembersScreen.route) }
            }
            composable(ComposeScreens.ComposeJoinRoomScreen.route) { ComposeCreateRoomScreen(true, handlingOfCreateMessageForPresenceInJetpackCompose) {} }
            // One destination object serves both add-members routes, with and without the
            // addMembersCalledFrom argument. It receives the start route as well.
            val addMembers = ComposeAddMembersDestination(startingArguments, viewModel, start.route)
            composable(ComposeScreens.ComposeAddMembersScreen.route) { addMembers.invoke(this, it) }
            composable(ComposeScreens.ComposeAddMembersScreen.route + "/{addMembersCalledFrom}") { addMembers.invoke(this, it) }
            // Unlike the add-members destination, this one gets the navController rather than the
            // start route.
            val roomMembers = ComposeRoomMembersDestination(startingArguments, viewModel, navController)
            composable(ComposeScreens.ComposeRoomMembersScreen.route) { roomMembers.invoke(this, it) }
        }
        }
    }
}
