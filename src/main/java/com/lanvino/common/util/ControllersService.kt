package com.lanvino.common.util

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lanvino.common.ControllerAndSipStackInitializer

/** The app's long-running service: starts the controllers and the SIP stack, and stops them. */
class ControllersService : Service() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        ControllerAndSipStackInitializer.initialize(application)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand from ${intent?.getStringExtra("EXTRA_INTENT_SOURCE")}")
        return START_STICKY
    }

    override fun onDestroy() {
        ControllerAndSipStackInitializer.destroy()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "ControllersService"
        @Volatile
        private var instance: ControllersService? = null

        @JvmStatic
        fun get(): ControllersService? = instance
    }
}
