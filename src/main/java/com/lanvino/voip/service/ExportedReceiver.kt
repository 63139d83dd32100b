/*
 * Handles broadcasts from other apps. After logging and entry-point tracking, queued work sends
 * login and logout actions to the graph's third-party launcher support. Any other action,
 * including a null one, is only logged as a warning.
 */
package com.lanvino.voip.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvino.common.authentication.ThirdPartyLauncherSupport
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

class ExportedReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		Log.d("ExportedReceiver", intent.toString())
		EntryPointTracker.track("ExportedReceiver")
		ThreadExecutors.scheduleWork {
			when (intent.action) {
				"custom.intent.action.LOGIN",
				"custom.intent.action.LOGOUT"
					-> thirdPartyLauncherSupport.handleIntent(intent)
				else
					-> Log.w("ExportedReceiver", "Unknown action: ${intent.action}")
			}
		}
	}

	/**
	 * Read from BriaGraph on every access rather than cached in the receiver.
	 */
	private val thirdPartyLauncherSupport:ThirdPartyLauncherSupport
		get() = BriaGraph.thirdPartyLauncherSupport

}
