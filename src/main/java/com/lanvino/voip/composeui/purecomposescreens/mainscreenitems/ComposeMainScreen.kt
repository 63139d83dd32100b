package com.lanvino.voip.composeui.purecomposescreens.mainscreenitems

import android.os.Bundle
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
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
import com.lanvino.voip.composeui.purecomposescreens.composecallhistory.ComposeHistoryScreen
import com.lanvino.voip.composeui.purecomposescreens.composecallhistory.SingleUserCallHistory
import com.lanvino.voip.composeui.purecomposescreens.composecallhistory.browsecallrecordings.ComposeBrowseCallRecordings
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import kotlinx.coroutines.flow.Flow

private val sections = listOf(
    ComposeScreens.ComposeHistoryScreen,
    ComposeScreens.ComposeInstantMessagingScreen,
    ComposeScreens.ComposeSettingsScreen
)

/** Routes a ComposeHolder start int may open besides the sections. */
private val startRoutes = listOf(ComposeScreens.ComposeBrowseCallRecordings, ComposeScreens.SingleUserCallHistory)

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
    val current = backStackEntry?.destination?.route
    val start = (sections + startRoutes).firstOrNull { it.route == startingScreen } ?: ComposeScreens.ComposeHistoryScreen
    SideEffect { viewModel.currentDestination = current }
    LaunchedEffect(navController) {
        viewModel.backPresses.collect {
            if (navController.previousBackStackEntry != null) navController.popBackStack() else onPopCurrentBackStackEntry()
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) },
        floatingActionButton = { if (current == ComposeScreens.ComposeHistoryScreen.route) DialButton(coordinator) },
        bottomBar = {
            TabRow(selectedTabIndex = sections.indexOfFirst { it.route == current }.coerceAtLeast(0)) {
                sections.forEach { section ->
                    Tab(
                        selected = section.route == current,
                        onClick = {
                            navController.navigate(section.route) {
                                popUpTo(start.route)
                                launchSingleTop = true
                            }
                        },
                        text = { Text(section.label) }
                    )
                }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination = start.route, modifier = Modifier.padding(padding)) {
            composable(ComposeScreens.ComposeHistoryScreen.route) { ComposeHistoryScreen(coordinator) }

            composable(ComposeScreens.ComposeBrowseCallRecordings.route) { ComposeBrowseCallRecordings() }

            composable(ComposeScreens.SingleUserCallHistory.route) { SingleUserCallHistory(startingArguments) }

            composable(ComposeScreens.ComposeInstantMessagingScreen.route) { Text(ComposeScreens.ComposeInstantMessagingScreen.label, Modifier.padding(16.dp)) }

            composable(ComposeScreens.ComposeSettingsScreen.route) { Text(ComposeScreens.ComposeSettingsScreen.label, Modifier.padding(16.dp)) }
        }
    }
}
