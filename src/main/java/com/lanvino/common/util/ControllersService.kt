/*
 * A started service that keeps the controllers and the SIP stack alive. onCreate publishes the
 * instance, shows a temporary notification status, initializes the controllers and stack, and then
 * sets up the notification. onDestroy tears these down in reverse order and clears the instance.
 * get() gives other code the running service, or null when none runs.
 */
package com.lanvino.common.util

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationStatus

/** The app's long-running foreground service: starts the controllers and the SIP stack, and stops them. */
class ControllersService : Service() {
    override fun onCreate() {
        super.onCreate()
        // Set before initialization, so code run from initialize can already reach the service
        // through get().
        instance = this
        NotificationStatus.createTemporaryStatus(this)
        ControllerAndSipStackInitializer.initialize(application)
        BriaGraph.notificationStatus.setupNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand from ${intent?.getStringExtra("EXTRA_INTENT_SOURCE")}")
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        BriaGraph.notificationStatus.destroy()
        ControllerAndSipStackInitializer.destroy()
        instance = null
        super.onDestroy()
    }

    /**
     * Binding is not offered; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "ControllersService"
        /**
         * Volatile, so get() on other threads sees the instance as soon as it is set or cleared.
         */
        @Volatile
        private var instance: ControllersService? = null

        @JvmStatic
        fun get(): ControllersService? = instance
    }
}
