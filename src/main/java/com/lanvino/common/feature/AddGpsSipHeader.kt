/*
 * Builds an optional SIP header carrying the device's latitude, longitude and fix time for calls,
 * gated by settings and location permission. At construction it splits the configured header
 * setting into a name and a format string. When the feature is on, it also starts coroutines that
 * refresh the location whenever the app reaches the foreground, and that start or stop fused
 * location updates as fine or coarse permission changes. updateLocation stores the last known fix
 * and, when that fix is missing or stale, requests a current one whose listener stores it under
 * the lock and signals waiters. headersToAdd waits briefly for that signal, then formats the
 * header.
 */
package com.lanvino.common.feature

import android.app.Application
import android.location.Location
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Account
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AddGpsSipHeader(
        scope: CoroutineScope,
        private val application: Application,
        private val settings: ISettingsReader<ESetting>,
        @VisibleForTesting
        internal val backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
        private val permissionChecker: PermissionChecker,
        private val permissionsObservable: PermissionsObservable
) {
    /**
     * Written by both success listeners in updateLocation and read by headersToAdd; stays null
     * until a first fix arrives.
     */
    @VisibleForTesting
    internal var location: Location? = null
    /**
     * Assigned in init only when the feature is enabled at construction; updateLocation assigns it
     * lazily otherwise.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned only in init under featureEnabled, so startLocationUpdates and stopLocationUpdates
     * throw UninitializedPropertyAccessException if reached before that.
     */
    private lateinit var locationCallback: LocationCallback
    /**
     * Stays null when the setting is absent or has no colon, and headersToAdd then returns no
     * header.
     */
    private var headerName: String? = null
    private var headerValue: String? = null

    val featureEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureAddGpsSipHeader)

    private val addGpsSipHeaderForEmergencyCallsOnly: Boolean
        get() = settings.getBool(ESetting.AddGpsSipHeaderForEmergencyCallsOnly)

    /**
     * Seconds: multiplied by 1000 for the request's millisecond fields, and used as the freshness
     * window in isFresh.
     */
    private val locationRequestInterval: Long
        get() = settings.getLong(ESetting.GpsSipHeaderLocationRequestInterval)

    /**
     * With an interval of 30 this gives interval and maxWaitTime of 30000 ms and fastestInterval
     * of 15000 ms.
     */
    fun createLocationRequest() =
            LocationRequest.create().apply {
                interval = locationRequestInterval * 1000
                maxWaitTime = locationRequestInterval * 1000 // Confusingly, "max wait time" is a max interval, not the max time waiting for location in a blocking [fusedLocationClient.getCurrentLocation(...)] call.
                fastestInterval = locationRequestInterval * 500
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }

    /**
     * Needs at least one of the two permissions; results are delivered on the main looper to
     * locationCallback.
     */
    internal fun startLocationUpdates() {
        if(!permissionChecker.accessFineLocation && !permissionChecker.accessCoarseLocation) {
            Log.i(tag = "AddGpsSipHeader", message = "No permission.")
            return
        }

        val locationRequest = createLocationRequest()
        fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
        )
    }

    internal fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * A fix is fresh only if its epoch-millisecond time is strictly after now minus the interval;
     * with an interval of 30 and now at 100000 ms, a fix at 70000 is stale and one at 70001 is
     * fresh.
     */
    private fun isFresh(freshLocation: Location): Boolean =
            freshLocation.time > Instant.now().minus(Duration.ofSeconds(locationRequestInterval)).toEpochMilli()

    /**
     * Guards the handoff of a current fix from the getCurrentLocation listener to a thread waiting
     * in headersToAdd.
     */
    @VisibleForTesting
    internal val lock = ReentrantLock()

    @VisibleForTesting
    internal val condition = lock.newCondition()

    init {
        // Splits at the first colon only, so "X-Geo: %s;%s" gives the name "X-Geo" and the value
        // "%s;%s", and any later colons stay in the value.
        settings.getStr(ESetting.GpsSipHeaderName)?.let {
            val colonIndex = it.indexOf(":")
            if(colonIndex > -1) {
                headerName = it.substring(0, colonIndex).trim()
                headerValue = it.substring(colonIndex + 1).trim()
            } else {
                Log.e(tag = "AddGpsSipHeader", message = "Invalid format for GpsSipHeaderName, it must not be in the format \"GpsHeaderName: ...%s...%s...\"")
            }
        } ?: Log.e(tag = "AddGpsSipHeader", message = "Invalid format for GpsSipHeaderName, it must not be in the format \"GpsHeaderName: ...%s...%s...\"")

        // Client, callback and observers are set up only if the feature is on at this moment.
        if(featureEnabled) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(application)

            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    Log.d(tag = "AddGpsSipHeader", message = "Got location result.")
                }
            }

            // Each arrival in the foreground triggers a one-shot refresh; nothing is done on
            // entering the background.
            scope.launch {
                Log.d(tag = "AddGpsSipHeader", message = "Observing location.")
                backgroundOrForegroundObservable.stateFlow.collect {
                    when(it) {
                        BackgroundOrForegroundState.Foreground -> {
                            updateLocation()
                        }
                        BackgroundOrForegroundState.Background -> {
                        }
                    }
                }
            }

            scope.launch {
                // Grants and revocations reach the collector. The checker is then read for the
                // current state.
                permissionsObservable.accessFineLocation.asFlow().collect {
                    with(this@AddGpsSipHeader) {
                        if(permissionChecker.accessFineLocation) {
                            Log.d(tag = "AddGpsSipHeader", message = "Got fine location permission.")
                            startLocationUpdates()
                        } else {
                            Log.d(tag = "AddGpsSipHeader", message = "Lost fine location permission.")
                            stopLocationUpdates()
                        }
                    }
                }
            }

            // Mirrors the fine collector for coarse permission; stopLocationUpdates removes the
            // shared callback whatever the fine permission's state.
            scope.launch {
                permissionsObservable.accessCoarseLocation.asFlow().collect {
                    with(this@AddGpsSipHeader) {
                        if(permissionChecker.accessCoarseLocation) {
                            Log.d(tag = "AddGpsSipHeader", message = "Got coarse location permission.")
                            startLocationUpdates()
                        } else {
                            Log.d(tag = "AddGpsSipHeader", message = "Lost coarse location permission.")
                            stopLocationUpdates()
                        }
                    }
                }
            }
        }
    }

    fun ensureStarted() {
    }

    /**
     * Returns early unless the feature is on, some location permission is held and the app is in
     * the foreground, in that order.
     */
    fun updateLocation() {
        if(!featureEnabled) {
            Log.inDebug(tag = "AddGpsSipHeader", message = "No feature.")
            return
        }

        if(!permissionChecker.accessFineLocation && !permissionChecker.accessCoarseLocation) {
            Log.i(tag = "AddGpsSipHeader", message = "No permission.")
            return
        }

        if(backgroundOrForegroundObservable.currentState != BackgroundOrForegroundState.Foreground) {
            Log.d(tag = "AddGpsSipHeader", message = "In background.")
            return
        }

        // A feature turned on after construction has no client yet.
        if(!::fusedLocationClient.isInitialized) fusedLocationClient = LocationServices.getFusedLocationProviderClient(application)
        // lastLocation is the client's cached-fix task; its listeners run asynchronously after
        // this method has returned.
        with(fusedLocationClient) {
            lastLocation.addOnFailureListener { e ->
                Log.fail(tag = "AddGpsSipHeader", exception = e)
            }.addOnSuccessListener { freshLocation ->
                Log.d(tag = "AddGpsSipHeader", message = "Got last location != null: ${freshLocation != null}")
                Log.inDebug(tag = "AddGpsSipHeader", message = "Got last location: $freshLocation")

                // Stored even when null or stale, so headersToAdd can still fall back to an old
                // fix if no current one arrives.
                location = freshLocation

                if(freshLocation == null || !isFresh(freshLocation)) {
                    Log.d(tag = "AddGpsSipHeader", message = "Location missing or not fresh.")

                    // Foreground is checked again because the app may have moved to the background
                    // while the last-location task was pending.
                    if(backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Foreground) {
                        // A single worker thread whose core thread may time out after 60 idle
                        // seconds, so the success listener takes the lock on this thread rather
                        // than on the main thread.
                        val executor = ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
                        // No cancellation token is passed, so the request runs until it completes
                        // or fails.
                        with(fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null)
                                    .addOnFailureListener { e ->
                                        Log.fail(tag = "AddGpsSipHeader", exception = e)
                                    }) {
                            addOnSuccessListener(executor) { freshLocation ->
                                Log.inDebug(tag = "AddGpsSipHeader", message = "Got current location: $freshLocation")
                                Log.d(tag = "AddGpsSipHeader", message = "Got current location != null: ${freshLocation != null}")

                                // signalAll wakes every thread blocked in headersToAdd so it can
                                // read this fix.
                                lock.withLock {
                                    location = freshLocation
                                    condition.signalAll()
                                }
                            }
                        }
                    } else {
                        Log.i(tag = "AddGpsSipHeader", message = "Now in background.")
                    }
                }
            }
        }
    }

    /**
     * Returns at most one header, and an empty list when the feature is off, the emergency-only
     * setting excludes this call, no location is known or no header name was parsed.
     */
    fun headersToAdd(isEmergencyNumber: Boolean): Collection<Account.SipHeader> {
        Log.d(tag = "AddGpsSipHeader", message = "headersToAdd - is emergency: $isEmergencyNumber")
        // With emergency-only set, a normal call gets no header and an emergency call does; with
        // it unset, both do.
        return if(featureEnabled && (!addGpsSipHeaderForEmergencyCallsOnly || isEmergencyNumber)) {
            lock.withLock {
                val l = location
                if(l == null || !isFresh(l)) {
                    // await releases the lock so the listener can store a fix, and it returns
                    // after at most 500 ms whether or not a signal came.
                    condition.await(500, TimeUnit.MILLISECONDS)
                }
            }

            // location is read again after the wait, picking up whatever the listener stored in
            // the meantime.
            location?.takeIf { headerName != null }?.let { l ->
                val result = Account.SipHeader().apply {
                    header = headerName
                    // Arguments are latitude, longitude and fix time in whole seconds, so a time
                    // of 1234567 ms is passed as 1234.
                    value = headerValue?.let { String.format(it, l.latitude, l.longitude, l.time / 1000) }
                }
                Log.inDebug(tag = "AddGpsSipHeader", message = "Added Location SIP Header, current location: ${result.value}")
                Log.d(tag = "AddGpsSipHeader", message = "Added Location SIP Header.")
                listOf(result)
            } ?: listOf()
        } else {
            listOf()
        }
    }
}
