package com.lanvino.voip.composeui.purecomposescreens.mainscreenitems

import android.os.Bundle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.lanvino.common.modules.BriaGraph
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state the main compose screen shares with its holder: back presses in, the current destination out; the
 * arguments it started with, the title of a destination other than the sections, conversations to open.
 */
class ComposeMainViewModel : ViewModel() {
    sealed class JetpackComposeEventsForHolder {
        object LeaveCompose : JetpackComposeEventsForHolder()
    }

    val backPresses = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    var currentDestination: String? = null
    /** Start int 5 has opened the about page: a re-created main screen does not open it again. */
    var aboutOpened = false
    var navigationBundle: Bundle? = null
    val toolbarTitle = MutableStateFlow<String?>(null)
    val chatsToOpen = MutableSharedFlow<Bundle>(extraBufferCapacity = 1)
    val iconSizeStateFlow = 24.dp
    val isDarkMode: Boolean get() = BriaGraph.getTheme().isDarkMode

    fun setToolbarTitle(title: String) {
        toolbarTitle.value = title
    }

    /** Opens the conversation that [chatRoom] (its screen's arguments) names. */
    fun openChat(chatRoom: Bundle) {
        chatsToOpen.tryEmit(chatRoom)
    }
}
