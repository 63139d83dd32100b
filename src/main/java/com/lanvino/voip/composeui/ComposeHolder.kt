/*
 * Hosts Jetpack Compose navigation inside a screen of the older screen framework, with the
 * activity as the view tree's lifecycle, view model store and saved-state owner. setComposeContent
 * picks the first route from the int under "composeStartsWithScreen" in the incoming bundle.
 * Without one, it uses the route that onStop stored through save() and reads back with restore(),
 * and falls back to the history screen. The presenter carries the shared state: keyboard state,
 * orientation flow, device type, the last starting bundle and the current destination. Back
 * presses reported by screenManager's live data reach presenter.composeNavigateBack until
 * onDestroy removes the observer.
 */
package com.lanvino.voip.composeui

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvino.common.databinding.ComposeScreenHolderBinding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.keyboard.SoftKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainScreen
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.composeui.theme.ComposeBriaMaterialTheme
import com.lanvino.voip.ui.main.misc.EMainScreenList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

open class ComposeHolder : AbstractScreen<ComposeHolderPresenter, ComposeScreenHolderBinding>(), SoftKeyboard.KeyboardListener {
    /**
     * These three ids are matched in createDialog, and each one builds the same
     * PHONE_ACTION_SELECT bottom sheet filled with the caller's data bundle.
     */
    internal val phoneItemActionsDialog = 13631493
    internal val showBottomSheetCallDialog = 13631494
    internal val showBottomSheetSmsDialog = 11337729

    var keyboard: SoftKeyboard? = null
        set(value) {
            // This listener is detached from the previously held keyboard; a non-null value is
            // attached before it is stored.
            if (value == null) {
                field?.detachListener(this)
            } else {
                field?.detachListener(this)
                value.attachListener(this)
            }
            field = value
        }

    /**
     * The presenter stores the keyboard state and height before the base class handles the event,
     * so anything super triggers already sees the new values.
     */
    override fun onSoftKeyboardOpen(keyboardHeightPx: Int) {
        presenter.softKeyboardOpen = true
        presenter.softKeyboardHeightInPx = keyboardHeightPx
        super.onSoftKeyboardOpen(keyboardHeightPx)
    }

    /**
     * Closing resets the stored height to 0 so that no stale keyboard height is left once the
     * keyboard is gone.
     */
    override fun onSoftKeyboardClosed() {
        presenter.softKeyboardOpen = false
        presenter.softKeyboardHeightInPx = 0
        super.onSoftKeyboardClosed()
    }

    /**
     * The theme is read from BriaGraph on every access, so each time the content lambda runs it
     * picks up the theme current at that moment.
     */
    private val isDarkMode: Boolean
        get() = BriaGraph.getTheme().isDarkMode

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        Log.d(TAG, "onCreate: current parent $parent")
        // Orientation is captured once here and passed to composeHolderOnCreate, and its result
        // becomes the presenter's deviceOrientationFlow, which ComposeMainScreen reads.
        val orientation = resources.configuration.orientation
        scope.launch {
            presenter.deviceOrientationFlow = composeHolderOnCreate(orientation, this@ComposeHolder)
        }
        setComposeContent(bundle)
        presenter.deviceType = DeviceType.Phone
        presenter.briaDetectedDeviceTypeIsPhone = AndroidUtils.Screen.isPhone(activity)
        // The observer is tied to the activity's lifecycle rather than this screen's, so onDestroy
        // has to remove it explicitly or it would keep firing after this screen is gone.
        screenManager.backIsPressedLiveData.observe(activity as LifecycleOwner, observer)
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean = super.onBackPressed(willGoToParent)

    /**
     * Resolves the first route and its arguments, then installs the Compose tree. For example, a
     * bundle holding 36 sets both presenter.newStartingScreen and startString to the room members
     * route. A null bundle matches no branch, so startString stays empty and the route restored
     * from onStop is used instead.
     */
    fun setComposeContent(bundle: Bundle?) {
        var startString = ""

        // On a non-null bundle that lacks the key, getInt returns 0, and 0 matches no branch, so
        // the result is the same as having no bundle.
        val startScreenId = bundle?.getInt("composeStartsWithScreen")
        when (startScreenId) {
            6 -> { //0000_0110 with Screen 6
                startString = ComposeScreens.ComposeSettingsScreen.route
                presenter.newStartingScreen = startString
            }

            3 -> {
                startString = ComposeScreens.ComposeInstantMessagingScreen.route
                presenter.newStartingScreen = startString
            }

            34 -> {
                startString = ComposeScreens.ComposeAddMembersScreen.route
                presenter.newStartingScreen = startString
            }

            35 -> {
                startString = ComposeScreens.ComposeAddMembersScreen.route
                presenter.newStartingScreen = startString
            }

            36 -> {
                startString = ComposeScreens.ComposeRoomMembersScreen.route
                presenter.newStartingScreen = startString
            }

            32 -> {
                startString = ComposeScreens.ComposeCreateRoomScreen.route
                presenter.newStartingScreen = startString
            }

            31 -> {
                startString = ComposeScreens.ComposeJoinRoomScreen.route
                presenter.newStartingScreen = startString
            }

            33, 37 -> {
                startString = ComposeScreens.ComposeRoomMembersScreen.route
                presenter.newStartingScreen = startString
            }

            // Case 5 is the only one where the two values differ: the presenter gets the About
            // route, while startString, the fallback used when the presenter's screen is empty,
            // gets the history route.
            5 -> {
                presenter.newStartingScreen = ComposeScreens.ComposeAboutBriaEnterpriseScreen.route
                startString = ComposeScreens.ComposeHistoryScreen.route
            }
            51 -> {
                startString = ComposeScreens.ComposeBrowseCallRecordings.route
                presenter.newStartingScreen = startString
            }
            38 -> {
                startString = ComposeScreens.ComposeShowImage.route
                presenter.newStartingScreen = startString
            }
            39 -> {
                startString = ComposeScreens.SingleUserCallHistory.route
                presenter.newStartingScreen = startString
            }
        }

        // Only bundles that carry the key are stored. That way presenter.getStartingBundle keeps
        // the last bundle that named a start screen, which onRestoreState and
        // saveCurrentStartingScreen both rely on.
        if (bundle?.containsKey("composeStartsWithScreen") == true) {
            presenter.saveStartingBundle(bundle)
        }

        val startingScreen: String
        var startingBundle: Bundle? = bundle

        // If we have a new screen, then use it.
        // If we don't have a new screen, then use the previous screen.
        // If all fails, then use the history screen
        if (startString.isEmpty()) {
            // Decide where to go and where to return
            val layoutRestorStartScreen = restoreLayoutStartingScreen()

            // A missing saved route, an empty one, or the literal "COMPOSE_UNKNOWN_SCREEN" all
            // fall back to the history screen.
            startingScreen = if (layoutRestorStartScreen == null ||
                layoutRestorStartScreen.isEmpty() ||
                layoutRestorStartScreen == "COMPOSE_UNKNOWN_SCREEN") {
                ComposeScreens.ComposeHistoryScreen.route
            } else {
                layoutRestorStartScreen
            }

            // need to restore the bundle values.
            startingBundle = restoreLayoutVariationsForScreens(bundle)
        } else {
            startingScreen = startString
        }

        // All three owners are set on the view before setContent, because the composition looks
        // them up through the view tree.
        val composeHolder = binding.composeHolder
        composeHolder.setViewTreeLifecycleOwner(activity as LifecycleOwner)
        // The composition, with its navigation, outlives the view's detaching while a screen covers it,
        // so it finds the activity's view model store and saved state from the view itself.
        composeHolder.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeHolder.setViewTreeViewModelStoreOwner(activity as ViewModelStoreOwner)
        composeHolder.setViewTreeSavedStateRegistryOwner(activity as SavedStateRegistryOwner)

        composeHolder.setContent {
            // Dark mode is on if any of the three sources reports it.
            val isDark = isDarkMode || isDarkTheme() || presenter.getCurrentThemeIsDarkMode()
            ComposeBriaMaterialTheme(darkTheme = isDark, currentUserTheme = presenter.getCurrentTheme()) {
                // Inside the content lambda, a non-empty starting screen from the presenter
                // overrides the route computed above. For example, if the presenter returns the
                // settings route while startingScreen is history, settings is shown.
                Log.d(TAG, "setComposeContent: presenter:${presenter.getCurrentJetpackComposeStartingScreen()} startingString:$startingScreen")
                // The view model is scoped to the activity found through LocalContext, so the cast
                // requires that context to be a ComponentActivity. Because of that scope, the same
                // instance survives each call to setComposeContent.
                val activityViewModel = viewModel<ComposeMainViewModel>(viewModelStoreOwner = LocalContext.current as ComponentActivity)
                val startScreenPresenter = presenter.getCurrentJetpackComposeStartingScreen()
                val startString = startScreenPresenter.ifEmpty {
                    startingScreen
                }
                // The lambdas passed below send actions from Compose back to this holder, where
                // the older framework handles the bottom sheets, permissions, calls and messages.
                ComposeMainScreen(
                    viewModel = activityViewModel,
                    startingScreen = startString,
                    startingArguments = startingBundle,
                    deviceOrientationFlow = presenter.deviceOrientationFlow,
                    deviceType = presenter.deviceType,
                    currentUserTheme = presenter.getCurrentTheme(),
                    onPopCurrentBackStackEntry = {
                        // This is really the backpress for this compose screen
                        popCurrentSetTopForCompose()
                    },
                    isDarkTheme = presenter.getCurrentThemeIsDarkMode(),
                    coordinator = coordinator,
                    showBottomSheetInterfaceFromCompose = {
                        showBottomSheetFromJetpackCompose(it)
                    },
                    handlingOfContactPermissionsDialogInJetpackCompose = {
                        requestContactsPermissionFromJetpackCompose()
                    },
                    handlingOfCallDialFromPresenceInJetpackCompose = {
                        makeCallFromJetpackCompose(it, false)
                    },
                    handlingOfCreateMessageForPresenceInJetpackCompose = {
                        summonCreateMessageFromPresence(it)
                    }
                )
            }
        }
    }

    /**
     * Events are collected in the activity's lifecycleScope. launchWhenCreated starts the
     * collection once the activity is at least CREATED and suspends it whenever the activity drops
     * below that state.
     */
    internal fun processJetpackComposeEvents(events: Flow<ComposeMainViewModel.JetpackComposeEventsForHolder>) {
        screenManager.activity.lifecycleScope
            .launchWhenCreated {
                processJetpackComposeEventsAction(events, this@ComposeHolder)
            }
    }

    /**
     * screenManager first allows leaving Compose navigation and only then takes the back step, so
     * the back press is not caught again by the compose navigation.
     */
    internal fun leaveCompose(event: ComposeMainViewModel.JetpackComposeEventsForHolder.LeaveCompose) {
        Log.d(TAG, "leaveCompose: event $event")
        screenManager.canLeaveComposeNavigation()
        screenManager.onBackBackPressed()
    }

    /**
     * A configuration change rebuilds the content from the new bundle before the base class
     * handles it.
     */
    override fun onNewConfig(bundle: Bundle?) {
        setComposeContent(bundle)

        super.onNewConfig(bundle)
    }

    /**
     * The Compose tree is rebuilt from the presenter's stored starting bundle, not from
     * stateBundle, so the start int from the last bundle that carried one is reused.
     */
    override fun onRestoreState(stateBundle: Bundle) {
        setComposeContent(presenter.getStartingBundle())
        super.onRestoreState(stateBundle)
    }

    override fun onDestroy(finishing: Boolean) {
        screenManager.backIsPressedLiveData.removeObserver(observer)
        super.onDestroy(finishing)
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ComposeScreenHolderBinding = ComposeScreenHolderBinding.inflate(inflater)

    // Note this is a different R.string in a different package.
    override fun getTitle(): String = getActivity().getString(R.string.tSettings)

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun getPresenterClass(): Class<out ComposeHolderPresenter> = ComposeHolderPresenter::class.java

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // Ids not listed below fall through to the base class's createDialog.
        when (which) {
            phoneItemActionsDialog -> return ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.PHONE_ACTION_SELECT)
                .bottomSheet()
                .bundle(data)
                .build()

            showBottomSheetCallDialog -> return ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.PHONE_ACTION_SELECT) // Defined by enum
                .bottomSheet()
                .bundle(data)
                .build()

            showBottomSheetSmsDialog -> return ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.PHONE_ACTION_SELECT) // Defined by enum
                .bottomSheet()
                .bundle(data)
                .build()
        }
        return super.createDialog(which, data)
    }

    override fun onStop(finishing: Boolean) {
        // Save the desired starting screen so setComposeContent can restore it.
        saveCurrentStartingScreen()
        super.onStop(finishing)
    }

    // Remembers the current primary compose destination (and the int that started it, where needed).
    private fun saveCurrentStartingScreen() {
        // Maps the presenter's current primary destination to the route saved under
        // "COMPOSE_RESTORE_STARTING_SCREEN". For a destination not listed here, save is not called
        // at all.
        when (presenter.getCurrentJetpackComposePrimaryNavigationDestination()) {
            ComposeScreens.ComposeJoinRoomScreen.route -> save(
                "COMPOSE_RESTORE_STARTING_SCREEN",
                ComposeScreens.ComposeJoinRoomScreen.route
            )

            // The add-members destination is saved according to the int that started it. With 34,
            // the add-members route and 34 are saved; with 36 or 35, the room members route is
            // saved together with that int. Any other value saves the create-room route with no
            // int. Without a starting bundle or the key, the create-room route is saved too.
            ComposeScreens.ComposeAddMembersScreen.route -> {
                // What bundle did we start this with?
                presenter.getStartingBundle()?.let { bundle ->
                    if (bundle.containsKey("composeStartsWithScreen")) {
                        if (bundle.getInt("composeStartsWithScreen") == 34) {
                            save(
                                "COMPOSE_RESTORE_STARTING_SCREEN",
                                ComposeScreens.ComposeAddMembersScreen.route
                            )
                            save("composeStartsWithScreen", 34)
                        } else if (bundle.getInt("composeStartsWithScreen") == 36) {
                            save(
                                "COMPOSE_RESTORE_STARTING_SCREEN",
                                ComposeScreens.ComposeRoomMembersScreen.route
                            )
                            save("composeStartsWithScreen", 36)
                        } else if (bundle.getInt("composeStartsWithScreen") == 35) {
                            save(
                                "COMPOSE_RESTORE_STARTING_SCREEN",
                                ComposeScreens.ComposeRoomMembersScreen.route
                            )
                            save("composeStartsWithScreen", 35)
                        } else {
                            save(
                                "COMPOSE_RESTORE_STARTING_SCREEN",
                                ComposeScreens.ComposeCreateRoomScreen.route
                            )
                        }
                        // Returning here skips the create-room save that follows, which is only
                        // reached when there is no starting bundle or it lacks the key.
                        return
                    }
                }
                save(
                    "COMPOSE_RESTORE_STARTING_SCREEN",
                    ComposeScreens.ComposeCreateRoomScreen.route
                )
            }

            ComposeScreens.ComposeSettingsScreen.route -> save(
                "COMPOSE_RESTORE_STARTING_SCREEN",
                ComposeScreens.ComposeSettingsScreen.route
            )

            ComposeScreens.ComposeHistoryScreen.route -> {
                save(
                    "COMPOSE_RESTORE_STARTING_SCREEN",
                    ComposeScreens.ComposeHistoryScreen.route
                )
            }

            ComposeScreens.ComposeInstantMessagingScreen.route -> save(
                "COMPOSE_RESTORE_STARTING_SCREEN",
                ComposeScreens.ComposeInstantMessagingScreen.route
            )

            ComposeScreens.ComposeCreateRoomScreen.route -> {
                save(
                    "COMPOSE_RESTORE_STARTING_SCREEN",
                    ComposeScreens.ComposeCreateRoomScreen.route
                )
            }

            ComposeScreens.ComposeMessagingScreen.route -> {
                save(
                    "COMPOSE_RESTORE_STARTING_SCREEN",
                    ComposeScreens.ComposeMessagingScreen.route
                )
            }

            ComposeScreens.ComposeRoomMembersScreen.route -> {
                // remember which int brought us here
                presenter.getStartingBundle()?.let { save("composeStartsWithScreen", it.getInt("composeStartsWithScreen")) }
                save(
                    "COMPOSE_RESTORE_STARTING_SCREEN",
                    ComposeScreens.ComposeRoomMembersScreen.route
                )
            }

            ComposeScreens.ComposeBrowseCallRecordings.route -> save(
                "COMPOSE_RESTORE_STARTING_SCREEN",
                ComposeScreens.ComposeBrowseCallRecordings.route
            )

            ComposeScreens.ComposeShowImage.route -> save(
                "COMPOSE_RESTORE_STARTING_SCREEN",
                ComposeScreens.ComposeShowImage.route
            )

            ComposeScreens.SingleUserCallHistory.route -> save(
                "COMPOSE_RESTORE_STARTING_SCREEN",
                ComposeScreens.SingleUserCallHistory.route
            )
        }
    }

    /**
     * The cast accepts null, but it throws if the stored value is something other than a String.
     */
    private fun restoreLayoutStartingScreen(): String? = restore(
        "COMPOSE_RESTORE_STARTING_SCREEN"
    ) as String?

    private fun restoreLayoutVariationsForScreens(bundleToFill: Bundle?): Bundle? {
        if (bundleToFill != null) {
            if (restore("composeStartsWithScreen") != null) {
                val composeStartsWithScreen = restore("composeStartsWithScreen") as Int
                bundleToFill.putInt("composeStartsWithScreen", composeStartsWithScreen)
            }
        }

        return bundleToFill
    }

    /**
     * Only a true value triggers navigation; a false value from the live data is ignored.
     */
    private val observer = Observer { backPressed: Boolean ->
        if (backPressed) {
            presenter.composeNavigateBack()
        }
    }
}
