/*
 * Holds switches for features under development, plus a settings-owner observer wired to setUp.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import kotlin.jvm.JvmStatic

/**
 * Suppresses the inspection that asks to make these members private.
 */
@Suppress("MemberVisibilityCanBePrivate")
object DevFlags {

    val developingWebApi = false

    // WebApi over IPC
    val developingWebApiIPC = false

    val developingDarkMode = false

    val useDirectorySuggestions = false

    /**
     * const flags are copied into callers at compile time, so changing one has no effect until
     * callers are rebuilt; the plain val flags are read from this object at run time.
     */
    const val useJetpackComposeJoinRoomScreen = true

    const val useJetpackComposeCreateRoomScreen = true

    const val useJetpackComposeToShareMessageScreen = true

    const val useJetpackComposeToShareMultipleMessagesScreen = true

    const val useJetpackComposeMembersScreen = true

    const val useJetpackComposeCallHistory = false

    const val useJetpackComposeSelectNewImUser = true

    const val useJetpackComposeMessagingScreens = false

    const val profiling = false

    val showJetpackComposeSettingsInDrawerMenu = false

    val allowSkipLoginButton = false

    val developingSnsPush = false

    val allowJetpackCompose = true

    private const val developingThirdPartyLauncher = false

    const val developingDialPlan = false
    const val developingCloudCall = false
    val allMucMessagesShouldFail = false

    val debuggingAinaLocationPermission = false

    const val enableRxDebugging = false

    /** Calls [setUp] whenever the settings owner changes. */
    private val settingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() = setUp()
    }

    private var ownerObserverAdded = false

    val developingCustomWebTabs = false

    @JvmField
    val telecomApi = true


    @JvmStatic
    fun setUp() {
    }
}
