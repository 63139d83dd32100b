/*
 * Takes notification-action broadcasts. It logs the intent and records the entry point right away,
 * then passes the intent to the graph's notification action dispatcher inside work queued with
 * ThreadExecutors.scheduleWork.
 */
package com.lanvino.voip.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

class NotificationActionReceiver : BroadcastReceiver() {

	/**
	 * This is a property reference, not the dispatcher itself, so it is resolved only when invoked
	 * inside the scheduled work.
	 */
	private val notificationActionDispatcher
		get() = BriaGraph::notificationActionDispatcher
	
	override fun onReceive(context: Context?, intent: Intent) {
		Log.d("NotificationActionReceiver", intent.toString())
		EntryPointTracker.track("NotificationActionReceiver")
		ThreadExecutors.scheduleWork { notificationActionDispatcher().dispatchNotificationAction(intent) }
	}
}
