/*
 * Holds one BehaviorProcessor per tracked permission, seeded with its grant state when the object
 * is built, so each subscriber first receives the current state. Every activity resume reads all
 * tracked permissions again through the checker. Only those whose state differs from the last
 * emitted value are emitted.
 */
package com.lanvino.common.permission

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * Whether each permission is granted: the current value on subscribe, then each change. The grants
 * are read again whenever an activity resumes (as after a permission request).
 */
class PermissionsObservable(application: Application, private val permissionChecker: PermissionChecker) {
    /**
     * The map must be declared before the properties below, because Kotlin runs initializers in
     * declaration order and each observe call writes into it.
     */
    private val processors = mutableMapOf<Permission, BehaviorProcessor<Boolean>>()

    /**
     * Each call registers its processor in the map, so update covers exactly the five properties
     * built below.
     */
    private fun observe(permission: Permission): Flowable<Boolean> =
        BehaviorProcessor.createDefault(permissionChecker.isPermissionGranted(permission)).also { processors[permission] = it }

    val readContacts = observe(Permission.ReadContacts)
    val recordAudio = observe(Permission.RecordAudio)
    val accessFineLocation = observe(Permission.AccessFineLocation)
    val accessCoarseLocation = observe(Permission.AccessCoarseLocation)
    val bluetoothConnect = observe(Permission.BluetoothConnect)

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = update()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Publishes each grant that changed since it was last read. */
    fun update() {
        processors.forEach { (permission, processor) ->
            val granted = permissionChecker.isPermissionGranted(permission)
            // Comparing with the last value stops repeated resumes from emitting duplicates; a
            // grant that stays true emits nothing.
            if (processor.value != granted) processor.onNext(granted)
        }
    }
}
