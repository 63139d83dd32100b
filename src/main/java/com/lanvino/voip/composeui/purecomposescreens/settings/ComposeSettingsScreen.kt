/*
 * Builds the Settings list as tappable text rows and provides the route that opens the about page
 * from the Settings route. Each row hands its EMainScreenList entry to the coordinator's screen
 * flow when tapped. AboutRoute composes nothing visible. It swaps its own back-stack entry for the
 * Settings route, then asks the flow for About once, guarded by a view-model flag.
 */
package com.lanvino.voip.composeui.purecomposescreens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The Settings route: a row per screen it opens through the main activity's screen flow; BroadWorks Anywhere while BroadWorks is on. */
@Composable
fun ComposeSettingsScreen(coordinator: AbstractScreen<*, *>) {
    // listOfNotNull drops the bw-anywhere pair when takeIf yields null. With the module absent, or
    // isBroadworksFullEnabled not true, there are three rows: About, voicemail, Preferences.
    // Otherwise there are four, in this order.
    val rows = listOfNotNull(
        R.string.tAbout to EMainScreenList.ABOUT,
        R.string.tVoiceMail to EMainScreenList.VOICEMAIL,
        (R.string.t_broadworks_anywhere to EMainScreenList.BW_ANYWHERE).takeIf { BriaGraph.broadWorksModule?.isBroadworksFullEnabled == true },
        R.string.tPreferences to EMainScreenList.PREFERENCES
    )
    Column {
        rows.forEach { (label, screen) ->
            Text(stringResource(label), Modifier.fillMaxWidth().clickable { coordinator.flow().goTo(screen) }.padding(16.dp))
            Divider()
        }
    }
}

/** Start int 5, the about page: [EMainScreenList.ABOUT] opened over the Settings route, once per activity. */
@Composable
fun AboutRoute(viewModel: ComposeMainViewModel, coordinator: AbstractScreen<*, *>, navController: NavController) {
    LaunchedEffect(Unit) {
        // Popping the about route inclusive leaves Settings in its place, so going back does not
        // land on this empty route.
        navController.navigate(ComposeScreens.ComposeSettingsScreen.route) {
            popUpTo(ComposeScreens.ComposeAboutBriaEnterpriseScreen.route) { inclusive = true }
        }
        // The flag outlives this effect, so a later run only navigates and does not push About a
        // second time.
        if (!viewModel.aboutOpened) {
            viewModel.aboutOpened = true
            coordinator.flow().goTo(EMainScreenList.ABOUT)
        }
    }
}
