/*
 * Keeps the values the compose holder reads while it builds its screen: keyboard, orientation,
 * device type, the starting route and bundle. Destination queries and back presses go through
 * mainViewModel by safe calls, so until it is assigned the destination reads as null and back
 * presses do nothing.
 */
package com.lanvino.voip.composeui

import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.theme.Theme
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import kotlinx.coroutines.flow.Flow

/** The state of the [ComposeHolder]; back presses and the current destination go through the activity's main view model. */
class ComposeHolderPresenter : AbstractKotlinPresenter() {
    var softKeyboardOpen = false
    var softKeyboardHeightInPx = 0
    var deviceOrientationFlow: Flow<Int>? = null
    var deviceType = DeviceType.Phone
    var briaDetectedDeviceTypeIsPhone = true
    var newStartingScreen = ""
    internal var mainViewModel: ComposeMainViewModel? = null
    private var startingBundle: Bundle? = null

    fun saveStartingBundle(bundle: Bundle) {
        startingBundle = bundle
    }

    fun getStartingBundle(): Bundle? = startingBundle

    fun getCurrentTheme(): Theme = BriaGraph.getTheme()

    fun getCurrentThemeIsDarkMode(): Boolean = getCurrentTheme().isDarkMode

    fun getCurrentJetpackComposeStartingScreen(): String = newStartingScreen

    fun getCurrentJetpackComposePrimaryNavigationDestination(): String? = mainViewModel?.currentDestination

    fun composeNavigateBack() {
        // tryEmit does not suspend: with no collector, or with the single extra buffer slot still
        // full, this press is lost.
        mainViewModel?.backPresses?.tryEmit(Unit)
    }
}
