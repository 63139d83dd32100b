package com.lanvino.voip.composeui.purecomposescreens.mainscreenitems

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow

/** The state the main compose screen shares with its holder: back presses in, the current destination out. */
class ComposeMainViewModel : ViewModel() {
    sealed class JetpackComposeEventsForHolder {
        object LeaveCompose : JetpackComposeEventsForHolder()
    }

    val backPresses = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    var currentDestination: String? = null
    /** Start int 5 has opened the about page: a re-created main screen does not open it again. */
    var aboutOpened = false
}
