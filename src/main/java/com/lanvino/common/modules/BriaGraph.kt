package com.lanvino.common.modules

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.permission.PermissionChecker

/**
 * The app's object graph: each member is created on first use. Kotlin reads a member as `BriaGraph.x`
 * or `BriaGraph.getX()`, Java as `BriaGraph.INSTANCE.getX()`.
 */
object BriaGraph {
    private lateinit var app: BriaApplication
    private val shutdownActions = mutableListOf<() -> Unit>()

    fun init(application: BriaApplication) {
        app = application
    }

    /** [onShutdown] runs with [module] when the application shuts down. */
    fun <T> registerForShutdown(module: T, onShutdown: (T) -> Unit): T {
        synchronized(shutdownActions) { shutdownActions.add { onShutdown(module) } }
        return module
    }

    fun runShutdownActions() {
        val actions = synchronized(shutdownActions) { shutdownActions.toList().also { shutdownActions.clear() } }
        actions.forEach { it() }
    }

    @get:JvmName("application") val application: BriaApplication get() = app
    fun getApplication() = application

    @get:JvmName("backgroundOrForegroundObservable") val backgroundOrForegroundObservable by lazy { BackgroundOrForegroundObservable(application) }
    fun getBackgroundOrForegroundObservable() = backgroundOrForegroundObservable

    @get:JvmName("settings") val settings: Settings get() = Settings.get(application)
    fun getSettings() = settings

    @get:JvmName("systemServices") val systemServices by lazy { SystemServices(application) }
    fun getSystemServices() = systemServices

    @get:JvmName("permissionChecker") val permissionChecker by lazy { PermissionChecker(application, systemServices) }
    fun getPermissionChecker() = permissionChecker

    @get:JvmName("clientConfig") val clientConfig by lazy { ClientConfig() }
    fun getClientConfig() = clientConfig

    @get:JvmName("provisioning") val provisioning by lazy { Provisioning(application, settings) }
    fun getProvisioning() = provisioning
}
