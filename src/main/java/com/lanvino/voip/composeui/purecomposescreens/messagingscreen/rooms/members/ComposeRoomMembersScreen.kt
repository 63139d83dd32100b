/*
 * Shows the members of one chat room and lets the user act on them. The main composable asks the
 * room view model for the room's members, then renders whichever UI state that view model exposes:
 * a loading, error or success screen. In the success state, a searchable list of expandable member
 * cards offers call, message, remove and resend-invitation actions, and a number-chooser dialog is
 * used before a call. The same view model's one-shot events drive snackbars and opening a chat
 * through the shared main view model. A floating button leads to the add-members screen only while
 * the view model allows it.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.ripple
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.voip.R
import com.lanvino.voip.composeui.accessories.AvatarIconWithPresenceStatus
import com.lanvino.voip.composeui.accessories.CardWithAnimation
import com.lanvino.voip.composeui.accessories.SearchTextField
import com.lanvino.voip.composeui.accessories.annotateText
import com.lanvino.voip.composeui.accessories.dialogs.BriaCustomDialogType
import com.lanvino.voip.composeui.accessories.dialogs.BriaDialogs
import com.lanvino.voip.composeui.accessories.screenstates.ErrorScreen
import com.lanvino.voip.composeui.accessories.screenstates.InfoScreen
import com.lanvino.voip.composeui.accessories.screenstates.LoadingScreen
import com.lanvino.voip.composeui.accessories.screenstates.NoResultScreen
import com.lanvino.voip.composeui.purecomposescreens.chosenumberofbuddy.ChoseNumberOfBuddyScreen
import com.lanvino.voip.composeui.purecomposescreens.chosenumberofbuddy.ChoseNumberOfBuddyViewModel
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry point for the members screen; the add-members navigation is passed in by the caller, and
 * the main view model defaults to the one scoped to the hosting activity, so the cast fails if the
 * context is not a ComponentActivity.
 */
@Composable
fun ComposeRoomMembersScreen(
    roomId: Long,
    viewModel: ComposeRoomMembersViewModel,
    model: ComposeMainViewModel = viewModel(LocalContext.current as ComponentActivity),
    navigateToComposeAddMembersScreen: () -> Unit,
) {
    // This call sits directly in the composable body rather than in an effect, so it runs on every
    // recomposition of this function, each time with the same roomId.
    viewModel.getMembersForRoom(roomId)

    // The scaffold state owns the snackbar host that both the event collector and showSnackBar
    // write to.
    val scaffoldState = rememberScaffoldState()
    // The FAB click handler is not a coroutine, so it needs this composition-bound scope to launch
    // the suspending snackbar call.
    val scope = rememberCoroutineScope()

    //region scrollToHideFAB
    val floatingActionButtonSizePx = with(LocalDensity.current) { 72.dp.roundToPx() }
    // Remembered so the tracked FAB offset survives recomposition; 0 means fully shown and the
    // lower bound is minus the FAB size in pixels.
    val fabOffsetHeightPx = remember { mutableStateOf(0f) }

    // Remembered without keys, so the connection keeps the pixel size captured in the first
    // composition; at density 2.0 that is 72 × 2 = 144 px, giving an offset range of -144 to 0.
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A list scrolled toward its end reports a negative y, pushing the offset down;
                // for example, with the offset at -100 and a delta of -60, the result of -160 is
                // clamped to -144.
                val delta = available.y
                val newOffset = fabOffsetHeightPx.value + delta
                fabOffsetHeightPx.value = newOffset.coerceIn(-floatingActionButtonSizePx.toFloat(), 0f)

                // Returning zero consumes nothing, so the list still receives the whole scroll;
                // the connection only observes it.
                return Offset.Zero
            }
        }
    }
    //endregion scrollToHideFAB

    //region Event handling
    LaunchedEffect(viewModel.events) {
        // The events are handled one at a time, and showSnackbar suspends until the snackbar is
        // dismissed, so a later event waits until the current snackbar is gone. Any other event
        // type is ignored.
        viewModel.events.collect { event ->
            when (event) {
                is ComposeRoomMembersViewModel.ComposeRoomMembersViewModelEvents.ShowSnackbar ->
                    scaffoldState.snackbarHostState.showSnackbar(event.message)
                is ComposeRoomMembersViewModel.ComposeRoomMembersViewModelEvents.OpenChat ->
                    model.openChat(event.chatRoom)
                else -> {}
            }
        }
    }
    //endregion Event handling

    Scaffold(
        modifier = Modifier.nestedScroll(nestedScrollConnection),
        scaffoldState = scaffoldState,
        floatingActionButton = {
            //region fixedFloatingActionButton
            val amIOwner = viewModel.amIOwnerFlow.collectAsState()
            val currentRoom = viewModel.currentRoom.collectAsState()
            if (amIOwner.value || currentRoom.value?.publicRoom == true) {
                // Shown to the owner, or to anyone when the room is public; while the current room
                // is still null, only an owner sees the button.
                FloatingActionButton(
                    onClick = {
                        if (viewModel.canAddMembers()) {
                            // The permission check is made at click time, so it reflects the view
                            // model's state when tapped rather than when the button was drawn.
                            navigateToComposeAddMembersScreen()
                        } else {
                            // A refusal is reported through a snackbar instead of hiding the
                            // button.
                            showSnackBar(viewModel.cannotAddMembersMessage, scope, scaffoldState)
                        }
                    },
                    modifier = Modifier
                        .offset { IntOffset(x = 0, y = 0) },
                    backgroundColor = ComposeApplicationTheme.colors.brandDefault
                ) {
                    // The icon has no content description, so screen readers get no label for the
                    // button.
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = null
                    )
                }
            }
            //endregion
        },
        content = { _ ->
            Column(
                modifier = Modifier
                    .fillMaxSize(), // to always take the whole screen
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // NotInitiated and Loading render the same loading screen, so the user cannot tell
                // them apart.
                val uiState = viewModel.uiStates.collectAsState()
                when (val value = uiState.value) {
                    is ComposeRoomMembersViewModel.ComposeUiStates.NotInitiated -> {
                        LoadingScreen(stringResource(R.string.tLoading))
                    }

                    is ComposeRoomMembersViewModel.ComposeUiStates.Loading -> {
                        LoadingScreen(stringResource(R.string.tLoading))
                    }

                    is ComposeRoomMembersViewModel.ComposeUiStates.Error -> {
                        ErrorState()
                    }

                    is ComposeRoomMembersViewModel.ComposeUiStates.Success -> {
                        // These flows are collected only inside the Success branch, so they are
                        // observed only while the member list is on screen.
                        val searchString = viewModel.searchString.collectAsState()
                        val isSearchExpanded = viewModel.isSearchExpanded.collectAsState()
                        val expandedMemberEntry = viewModel.expandedMemberEntry.collectAsState()
                        val amIOwner = viewModel.amIOwnerFlow.collectAsState()
                        val showCallDialog = viewModel.showCallDialog.collectAsState()
                        val selectedBuddy = viewModel.selectedBuddy.collectAsState()
                        val selectedBuddyKey = viewModel.selectedBuddyKey.collectAsState()
                        val selectedNumber = viewModel.selectedNumber.collectAsState()

                        // SuccessState holds no state of its own; every change goes back through
                        // these lambdas to the view model, and the new values come back in through
                        // the collected flows. A chosen number is dropped if no buddy is selected
                        // when the call is confirmed.
                        SuccessState(
                            list = value.members,
                            isPublic = value.isPublic, // for displaying resend invite option
                            isGroupChat = value.isGroupChat,
                            model = model,
                            searchString = searchString.value.text,
                            setSearchString = { viewModel.setSearchString(it) },
                            isSearchExpanded = isSearchExpanded.value,
                            setIsSearchExpanded = { viewModel.setIsSearchExpanded(it) },
                            currentlyExpanded = expandedMemberEntry.value,
                            isCurrentUserOwner = amIOwner.value,
                            setExpandedMemberEntry = { viewModel.setExpandedMemberEntry(it) },
                            call = { viewModel.call(it) },
                            sendMessageTo = { viewModel.sendMessageTo(it) },
                            resendInvitation = { viewModel.resendInvitation(it) },
                            remove = { viewModel.remove(it) },
                            showCallDialog = showCallDialog.value,
                            selectedBuddyKey = selectedBuddyKey.value,
                            currentlySelectedNumber = selectedNumber.value,
                            setSelectedNumber = { viewModel.setSelectedNumber(it) },
                            hideCallDialog = { viewModel.hideCallDialog() },
                            callXmppNumber = { number ->
                                selectedBuddy.value?.let { buddy -> viewModel.callXmppNumber(buddy, number) }
                            }
                        )
                    }
                }
            }
        }
    )
}

/**
 * Shows a generic unknown-error message; the Error state carries nothing that is displayed here.
 */
@Composable
private fun ErrorState() {
    ErrorScreen(
        text = stringResource(R.string.tUnknownError),
    )
}

/**
 * Stateless body of the success screen; all values come from the caller, and all user actions are
 * reported back through the callbacks.
 */
@Composable
private fun SuccessState(
    list: List<ComposeRoomMembersViewModel.MemberEntry>,
    isPublic: Boolean = false,
    isGroupChat: Boolean = false,
    model: ComposeMainViewModel,
    searchString: String,
    setSearchString: (TextFieldValue) -> Unit,
    isSearchExpanded: Boolean,
    setIsSearchExpanded: (Boolean) -> Unit,
    currentlyExpanded: ComposeRoomMembersViewModel.MemberEntry?,
    isCurrentUserOwner: Boolean,
    setExpandedMemberEntry: (ComposeRoomMembersViewModel.MemberEntry?) -> Unit,
    call: (XmppBuddy) -> Unit,
    sendMessageTo: (XmppBuddy) -> Unit,
    resendInvitation: (XmppBuddy) -> Unit,
    remove: (XmppChatParticipantKey) -> Unit,
    showCallDialog: Boolean,
    selectedBuddyKey: XmppChatParticipantKey?,
    currentlySelectedNumber: String?,
    setSelectedNumber: (String) -> Unit,
    hideCallDialog: () -> Unit,
    callXmppNumber: (String) -> Unit,
) {
    // An empty list with search text means the filter matched nothing.
    if (list.isEmpty() && searchString.isNotEmpty()) {
        NoResultScreen()
    } else if (list.isEmpty() && searchString.isEmpty()) {
        // An empty list with no search text means the room itself has no members.
        InfoScreen(
            text = stringResource(R.string.tChatRoomNoMembers),
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize() // to always take the whole screen
                .background(
                    ComposeApplicationTheme.colors.background,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The search field stays visible while text is present, even after it is closed,
            // because closing only clears the expanded flag.
            AnimatedVisibility(
                visible = searchString.isNotEmpty() || isSearchExpanded
            ) {
                // Only the plain text round-trips through the view model; the TextFieldValue is
                // rebuilt from that string on each recomposition.
                SearchTextField(
                    iconSize = model.iconSizeStateFlow,
                    value = TextFieldValue(searchString),
                    onValueChange = { setSearchString(it) },
                    onSearchClosed = { setIsSearchExpanded(false) },
                )
            }
            LazyColumn(
                modifier = Modifier
                    .background(
                        color = ComposeApplicationTheme.colors.background
                    )
                    .fillMaxSize()
            ) {
                // One lazy item per entry, in list order, with no item keys.
                list.forEach { entry ->
                    item {
                        // Call, message and resend do nothing when the entry has no buddy, because
                        // each first checks xmppBuddy; remove works on the participant key alone,
                        // so it is available either way.
                        Member(
                            entry = entry,
                            isPublicRoom = isPublic,
                            isGroupChat = isGroupChat,
                            searchedValue = searchString,
                            iconSize = model.iconSizeStateFlow,
                            expandedMemberEntry = currentlyExpanded,
                            isCurrentUserOwner = isCurrentUserOwner,
                            setExpandedMemberEntry = setExpandedMemberEntry,
                            call = { entry.xmppBuddy?.let { call(it) } },
                            message = { entry.xmppBuddy?.let { sendMessageTo(it) } },
                            remove = { remove(entry.participantKey) },
                            resendInvitation = { entry.xmppBuddy?.let { resendInvitation(it) } },
                        )
                    }
                }
            }

            // The call dialog is drawn over the list whenever the view model reports it open.
            if (showCallDialog) {
                // The context is read here, in composable scope, so the dialog content can later
                // scope its view model to the activity.
                val context = LocalContext.current
                BriaDialogs(
                    isDarkMode = model.isDarkMode,
                    type = BriaCustomDialogType.BASIC,
                    title = stringResource(R.string.tXmppNumberChooserTitle),
                    message = "",
                    content = {
                        selectedBuddyKey?.let {
                            // Scoped to the activity, so the number chooser's view model outlives
                            // this dialog and is shared with anything else using the same activity
                            // scope.
                            val viewModel = viewModel<ChoseNumberOfBuddyViewModel>(context as ComponentActivity)
                            // The second argument is passed by position as false.
                            ChoseNumberOfBuddyScreen(
                                selectedKey = it,
                                false,
                                currentlySelectedNumber = currentlySelectedNumber,
                                viewModel = viewModel,
                                setSelectedNumber = { number -> setSelectedNumber(number) }
                            )
                        }
                    },
                    positiveText = stringResource(R.string.tChatRoomCall),
                    positiveClick = {
                        currentlySelectedNumber?.let {
                            // The call button is enabled only when a number is chosen, and the
                            // dialog is closed after the call is requested.
                            callXmppNumber.invoke(it)
                        }
                        hideCallDialog()
                    },
                    positiveBtnEnabled = currentlySelectedNumber != null,
                    negativeText = stringResource(R.string.tCancel),
                    negativeClick = { hideCallDialog() },
                    hideDialog = { hideCallDialog() }
                )
            }

        }
    }
}

/**
 * One member card; the header shows avatar, presence, name and note, and the expanded part shows
 * the actions this user may take on the member.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Member(
    entry: ComposeRoomMembersViewModel.MemberEntry,
    isPublicRoom: Boolean,
    isGroupChat: Boolean,
    searchedValue: String = "",
    iconSize: Dp,
    expandedMemberEntry: ComposeRoomMembersViewModel.MemberEntry?,
    isCurrentUserOwner: Boolean = false,
    setExpandedMemberEntry: (ComposeRoomMembersViewModel.MemberEntry?) -> Unit,
    call: () -> Unit,
    message: () -> Unit,
    remove: () -> Unit,
    resendInvitation: () -> Unit,
) {
    // A card is expanded only when it equals the single entry held by the view model, so opening
    // one card closes any other.
    CardWithAnimation(
        animateContent = true,
        animDuration = 450,
        iconSize = iconSize,
        expandable = true,
        expanded = expandedMemberEntry == entry,
        header = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 8.dp, vertical = 4.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A missing buddy or presence gives a null status, which falls back to the offline
                // icon.
                val status = entry.xmppBuddy?.presence?.status
                val statusIcon = if (status != null) {
                    getPresenceIconForStatus(status)
                } else {
                    R.drawable.new_ic_presence_offline
                }
                // The availability flag compares against Unknown only. A null status therefore
                // still counts as available, with the offline icon, while Unknown gives false with
                // the transparent icon.
                AvatarIconWithPresenceStatus(
                    avatarIcon = entry.avatarIcon,
                    isPresenceAvailable = status!=EPresenceStatus.Unknown,
                    presenceIcon = statusIcon,
                )

                Spacer(modifier = Modifier.width(16.dp))

                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The display name is annotated against the current search text, so matching
                    // parts are highlighted.
                    Text(
                        text = annotateText(entry.nameForDisplay.toString(), searchedValue),
                        color = ComposeApplicationTheme.colors.onBackground,
                        style = ComposeApplicationTheme.typography.h1,
                    )
                    // The presence note line is shown only when the presence can supply one.
                    entry.xmppBuddy?.presence?.getPresenceNote(
                        LocalContext.current
                    )?.let { presenceNote ->
                        Text(
                            text = presenceNote,
                            color = ComposeApplicationTheme.colors.onBackground,
                        )
                    }
                }
            }
        },
        content = {
            Column(
                modifier = Modifier
                    .padding(
                        bottom = 8.dp
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only if buddy has at least one phone number
                    if (entry.xmppBuddy?.vCard?.phoneList?.isNotEmpty() == true) {
                        // The call action appears only when the buddy's vCard lists at least one
                        // phone number; a null buddy, vCard or list hides it.
                        MemberEntryOptionIconAndText(
                            leadingIcon = Icons.Filled.Phone,
                            text = stringResource(R.string.tChatRoomCall),
                            clicked = { call() }
                        )
                    }
                    // The message action is always shown, but it does nothing when the entry has
                    // no buddy.
                    MemberEntryOptionIconAndText(
                        leadingIcon = Icons.Filled.Email,
                        text = stringResource(R.string.tChatRoomMessage),
                        clicked = { message() }
                    )

                    // Remove option - only if user is owner and room is not public or, if it's a group chat
                    // (can remove members of a group chat)
                    if ((isCurrentUserOwner && !isPublicRoom) || isGroupChat) {
                        // For example, an owner of a public room that is not a group chat sees no
                        // remove action, while in a group chat it is shown even to a non-owner.
                        MemberEntryOptionIconAndText(
                            leadingIcon = Icons.Filled.Close,
                            text = stringResource(R.string.tChatRoomRemove),
                            clicked = { remove() }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(24.dp))

                //Resend Invitation - only if user is owner and room is not public
                if (isCurrentUserOwner && !isPublicRoom) {
                    // Resend uses the same owner-and-private rule as remove, but without the
                    // group-chat exception.
                    MemberEntryResendInvitationOption { resendInvitation() }
                }
            }
        },
        onClick = {
            if (expandedMemberEntry == entry) {
                // Tapping the open card collapses it.
                setExpandedMemberEntry(null)
            } else {
                // Tapping any other card makes it the only expanded one.
                setExpandedMemberEntry(entry)
            }
        },
        onLongClick = {}
    )
}

/**
 * One tappable icon-plus-label action used in the expanded member card.
 */
@Composable
private fun MemberEntryOptionIconAndText(
    leadingIcon: ImageVector,
    text: String,
    clicked: () -> Unit,
) {
    // The clickable is placed on this column, so the ripple and the hit area cover only the icon
    // and label, not the surrounding row.
    Column(
        modifier = Modifier
            .clickable(
                // this will get clickable area as a button (bounded to icon + text values, without padding)
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(
                    bounded = true,
                    color = ComposeApplicationTheme.colors.primary
                ),
                onClick = {
                    clicked()
                }
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The description is the label followed by " Leading icon".
        Icon(
            imageVector = leadingIcon,
            contentDescription = text + " " + "Leading icon",
            modifier = Modifier.size(32.dp),
            tint = ComposeApplicationTheme.colors.primary.copy(alpha = 0.75f),
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = text,
            color = ComposeApplicationTheme.colors.primary,
            style = ComposeApplicationTheme.typography.iconSubText
        )
    }
}

@Composable
private fun MemberEntryResendInvitationOption(
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clickable(onClick = { onClick() }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = stringResource(R.string.tChatRoomResendInvitation),
            color = ComposeApplicationTheme.colors.primary,
            style = ComposeApplicationTheme.typography.h1,
        )
    }
}

/**
 * Launches the snackbar in the given scope, so callers without a coroutine can show one; the
 * message uses a short duration.
 */
fun showSnackBar(msg: String, scope: CoroutineScope, scaffoldState: ScaffoldState) {
    scope.launch {
        scaffoldState.snackbarHostState.showSnackbar(message = msg, actionLabel = "", duration = SnackbarDuration.Short)
    }
}

/**
 * Maps a presence status to its drawable, falling back to the offline icon.
 */
private fun getPresenceIconForStatus(
    status: EPresenceStatus,
): Int {
    // Several statuses share one icon; for example, Busy, OnVacation, OnHoliday and DoNotDisturb
    // all use the busy icon.
    val icId: Int = when (status) {
        EPresenceStatus.Available -> R.drawable.new_ic_presence_available
        EPresenceStatus.OnThePhone -> R.drawable.new_ic_presence_on_phone
        EPresenceStatus.Away -> R.drawable.new_ic_presence_away
        EPresenceStatus.Busy,
        EPresenceStatus.OnVacation,
        EPresenceStatus.OnHoliday,
        EPresenceStatus.DoNotDisturb -> R.drawable.new_ic_presence_busy

        // No colored presence icon - just a transparent spacer
        EPresenceStatus.Unknown -> R.drawable.transparent

        // A pending authorization gets its own watch icon rather than an availability colour.
        EPresenceStatus.PendingAuthorization -> R.drawable.new_ic_presence_watch

        // Temporary absences use the same icon as Away.
        EPresenceStatus.BeRightBack,
        EPresenceStatus.Idle,
        EPresenceStatus.OutToLunch -> R.drawable.new_ic_presence_away

        // Connected is shown the same as Available.
        EPresenceStatus.Connected -> R.drawable.new_ic_presence_available

        else -> R.drawable.new_ic_presence_offline
    }
    return icId
}
