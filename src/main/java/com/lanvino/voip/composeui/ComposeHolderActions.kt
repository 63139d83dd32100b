/*
 * Lets a ComposeHolder answer requests from its Compose screens: wiring the main view model,
 * reacting to its events, opening call, SMS and action dialogs, moving to a conversation, and
 * asking for contacts permission. Events are collected in a suspend function, so they are handled
 * only while the calling coroutine runs.
 */
package com.lanvino.voip.composeui

import android.Manifest
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel.JetpackComposeEventsForHolder
import com.lanvino.voip.ui.main.misc.EMainScreenList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

internal const val TAG = "ComposeHolder"
/**
 * Passed with the contacts permission request so the activity can tell that result apart.
 */
private const val READ_CONTACTS_REQUEST = 4125

/** Hands the activity's main view model to the presenter; returns the device orientation as a flow. */
internal fun composeHolderOnCreate(orientation: Int, holder: ComposeHolder): Flow<Int> {
    // ViewModelProvider scoped to the activity returns the same ComposeMainViewModel for the
    // activity's lifetime, so the presenter shares it with other users of that activity.
    holder.presenter.mainViewModel = ViewModelProvider(holder.activity)[ComposeMainViewModel::class.java]
    // A flow holding the given orientation; nothing here updates it later.
    return MutableStateFlow(orientation)
}

internal suspend fun processJetpackComposeEventsAction(events: Flow<JetpackComposeEventsForHolder>, holder: ComposeHolder) {
    // collect suspends until the flow ends or the coroutine is cancelled, so this call does not
    // return while events keep coming.
    events.collect { event ->
        when (event) {
            is JetpackComposeEventsForHolder.LeaveCompose -> holder.leaveCompose(event)
        }
    }
}

/** The compose navigation has nothing left to go back to: the holder itself goes back. */
internal fun ComposeHolder.popCurrentSetTopForCompose() = leaveCompose(JetpackComposeEventsForHolder.LeaveCompose)

internal fun ComposeHolder.showBottomSheetFromJetpackCompose(data: Bundle) = showDialog(phoneItemActionsDialog, data)

/**
 * sms picks the SMS sheet, otherwise the call sheet; both receive the same bundle.
 */
internal fun ComposeHolder.makeCallFromJetpackCompose(data: Bundle, sms: Boolean) =
    showDialog(if (sms) showBottomSheetSmsDialog else showBottomSheetCallDialog, data)

internal fun ComposeHolder.summonCreateMessageFromPresence(data: Bundle) = coordinator.flow(data).goTo(EMainScreenList.CONVERSATION)

/**
 * Only asks; the answer comes back through the activity's permission callback with
 * READ_CONTACTS_REQUEST.
 */
internal fun ComposeHolder.requestContactsPermissionFromJetpackCompose() =
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), READ_CONTACTS_REQUEST)
