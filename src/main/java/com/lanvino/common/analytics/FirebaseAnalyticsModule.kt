/*
 * Sends analytics events and user properties to Firebase Analytics, gated by two settings flags.
 * init must run first, because it stores the application and settings and every flag getter
 * dereferences settings with !!. The Firebase instance is created only if the feature flag is on
 * when initFirebaseApi runs. Each send overload wraps its single value in a Bundle and passes it
 * to sendEvent, which does the logging on a scheduled worker.
 */
package com.lanvino.common.analytics

import android.app.Application
import android.os.Bundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseAnalyticsModule {
    private const val TAG = "Analytics"
    private var settings: Settings? = null
    private var application: Application? = null
    private var firebaseAnalyticsApi: FirebaseAnalytics? = null

    @JvmStatic fun init(application: Application, settings: Settings) {
        this.application = application
        this.settings = settings

        initFirebaseApi()
    }

    /**
     * If the feature flag is off here, firebaseAnalyticsApi stays null, and later logging calls do
     * nothing through the safe call until this method runs again with the flag on.
     */
    fun initFirebaseApi() {
        if (!isFeatureOn) {
            Log.i(TAG, "FirebaseFeature not enabled")
            return
        }
        firebaseAnalyticsApi = FirebaseAnalytics.getInstance(application!!)
    }

    @JvmStatic@get:JvmName("isEnabled") val isEnabled: Boolean get() = settings!!.getBool(ESetting.FeatureFirebaseAnalyticsEnabled)
    @JvmStatic@get:JvmName("isFeatureOn") val isFeatureOn: Boolean get() = settings!!.getBool(ESetting.FeatureFirebaseAnalytics)
    /**
     * sendEvent and setUserProperty check this on every call, so both flags must be true at the
     * moment of the call.
     */
    @JvmStatic@get:JvmName("isFullEnabled") val isFullEnabled: Boolean get() = isFeatureOn && isEnabled

    @JvmStatic fun send(event: String) {
        sendEvent(event, null)
    }

    @JvmStatic fun send(event: String, dataKey: String, textData: String) {
        val bundle = Bundle(1)
        bundle.putString(dataKey, textData)
        sendEvent(event, bundle)
    }

    @JvmStatic fun send(event: String, dataKey: String, intData: Int) {
        val bundle = Bundle(1)
        bundle.putInt(dataKey, intData)
        sendEvent(event, bundle)
    }

    @JvmStatic fun send(event: String, dataKey: String, dataValue: Long) {
        val bundle = Bundle(1)
        bundle.putLong(dataKey, dataValue)
        sendEvent(event, bundle)
    }

    @JvmStatic fun send(event: String, bundleData: Bundle) {
        sendEvent(event, bundleData)
    }

    @JvmStatic fun setUserProperty(propKey: String, propValue: String?) {
        if (!isFullEnabled) {
            Log.i(TAG, "FirebaseAPI is not full enabled")
            return
        }
        try {
            firebaseAnalyticsApi?.setUserProperty(propKey, propValue)
        } catch (e: Throwable) {
            Log.fail(TAG, e)
        }
    }

    private fun sendEvent(event: String, bundle: Bundle?) {
        if (!isFullEnabled) {
            Log.i(TAG, "FirebaseAPI is not full enabled")
            return
        }
        // The flag check runs on the caller's thread, but logEvent runs later on the worker. Any
        // throwable thrown there is logged, not passed back to the caller.
        ThreadExecutors.scheduleWork {
            try {
                firebaseAnalyticsApi?.logEvent(event, bundle)
            } catch (e: Throwable) {
                Log.fail(TAG, e)
            }
        }
    }
}
