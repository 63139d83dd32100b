/*
 * Names each compose destination by a route string, used to navigate and to tell start
 * destinations apart, and a label, which the add-members destination uses as a fallback toolbar
 * title.
 */
package com.lanvino.voip.composeui.purecomposescreens.navigation

/**
 * The tag for the navigation destinations' debug logs.
 */
internal const val TAG = "ComposeNavHostControllerPrimary"

/** The destinations of the compose navigation: a route and a label. */
sealed class ComposeScreens(val route: String, val label: String) {
    object ComposeHistoryScreen : ComposeScreens("composeHistoryScreen", "History")
    object ComposeInstantMessagingScreen : ComposeScreens("composeInstantMessagingScreen", "Messaging")
    object ComposeSettingsScreen : ComposeScreens("composeSettingsScreen", "Settings")
    object ComposeMessagingScreen : ComposeScreens("composeMessagingScreen", "Conversation")
    /**
     * Picks the create-room view model on the add-members screen.
     */
    object ComposeCreateRoomScreen : ComposeScreens("composeCreateRoomScreen", "Create room")
    object ComposeJoinRoomScreen : ComposeScreens("composeJoinRoomScreen", "Join room")
    /**
     * The room-members destination navigates to this route followed by "/" and a starting-screen
     * id, by default 36.
     */
    object ComposeAddMembersScreen : ComposeScreens("composeAddMembersScreen", "Add members")
    object ComposeRoomMembersScreen : ComposeScreens("composeRoomMembersScreen", "Room members")
    object ComposeAboutBriaEnterpriseScreen : ComposeScreens("composeAboutScreen", "About")
    object ComposeBrowseCallRecordings : ComposeScreens("composeBrowseCallRecordings", "Call recordings")
    object ComposeShowImage : ComposeScreens("composeShowImage", "Image")
    object SingleUserCallHistory : ComposeScreens("singleUserCallHistory", "Call history")
}
