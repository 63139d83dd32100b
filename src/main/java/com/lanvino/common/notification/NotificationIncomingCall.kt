package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.lanvino.common.R
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Utils

/**
 * Rings for incoming calls: a call ringing in has an insistent notification on the incoming-call channel (the heads-up one
 * while NotificationsUseHeadsUp), which sounds the channel's ringtone until the call is answered, rejected or ended, with
 * the call screen as its full-screen intent. Created at start, it makes the incoming-call channels that do not exist yet,
 * with the app's ringtone.
 */
class NotificationIncomingCall(private val context: Context, private val settings: Settings, private val manager: NotificationManager, private val phone: PhoneController) {
    init {
        if (manager.getNotificationChannel(settings.getInt(ESetting.IncomingCallChannelId).toString()) == null ||
            manager.getNotificationChannel(settings.getStr(ESetting.WithoutHeadsUpChannelId).orEmpty()) == null)
            soundIncomingCallsWith(Utils.getAppRingtoneUriStr(context))
        phone.callsApi.addListener(object : CallsApiAdapter() {
            // with the telecom framework, Telecom asks for the ringing (onShowIncomingCallUi) of the calls it is offered
            override fun onNewCall(newCall: CallInfo, first: Boolean) { if (phone.telecomFramework == null) ring(newCall) }
            override fun onCallUpdated(call: CallInfo) { if (call.state != CallInfo.ECallState.INCOMING) manager.cancel(TAG, call.callId) }
            override fun onCallEnded(endedCall: CallInfo, last: Boolean) = manager.cancel(TAG, endedCall.callId)
        })
    }

    /**
     * The ringtone preference reads the choice back from the incoming-call channels' sound, with heads-up and without.
     * A channel keeps the sound it was made with, so each choice ([uri], "" for silent) gets channels with the next id.
     */
    fun soundIncomingCallsWith(uri: String) {
        val id = settings.getInt(ESetting.IncomingCallChannelId) + 1
        listOf((id - 1).toString(), settings.getStr(ESetting.WithoutHeadsUpChannelId).orEmpty()).forEach(manager::deleteNotificationChannel)
        val sound = uri.takeIf { it.isNotEmpty() }?.let(Uri::parse)
        for ((channelId, importance) in listOf("$id" to NotificationManager.IMPORTANCE_HIGH, "$id-no-heads-up" to NotificationManager.IMPORTANCE_DEFAULT))
            manager.createNotificationChannel(NotificationChannel(channelId, context.getString(R.string.tRingtone), importance).apply {
                setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            })
        settings.startTransaction().apply { set(ESetting.IncomingCallChannelId, id); set(ESetting.WithoutHeadsUpChannelId, "$id-no-heads-up") }.commitUpdates()
    }

    /** Rings for [call] while it rings in, once a call. */
    fun ring(call: CallInfo) {
        if (call.state != CallInfo.ECallState.INCOMING || manager.activeNotifications.any { it.tag == TAG && it.id == call.callId }) return
        val channel = if (settings.getBool(ESetting.NotificationsUseHeadsUp)) settings.getInt(ESetting.IncomingCallChannelId).toString()
            else settings.getStr(ESetting.WithoutHeadsUpChannelId).orEmpty()
        val screen = PendingIntent.getActivity(context, call.callId, BriaGraph.callActivityStarter.intent, PendingIntent.FLAG_IMMUTABLE)
        manager.notify(TAG, call.callId, NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_stat_notify_registered)
            .setContentTitle(call.remoteDisplayName.ifEmpty { call.remoteUser }).setContentText(context.getString(R.string.tCallStateIncoming))
            .setCategory(NotificationCompat.CATEGORY_CALL).setOngoing(true).setContentIntent(screen).setFullScreenIntent(screen, true).build()
            .apply { flags = flags or Notification.FLAG_INSISTENT })
    }

    /** Stops the ringtone; the calls keep ringing in: their notifications, posted again to alert only once, sound no more. */
    fun silence() = manager.activeNotifications.filter { it.tag == TAG }.forEach {
        manager.notify(TAG, it.id, it.notification.apply { flags = flags or Notification.FLAG_ONLY_ALERT_ONCE })
    }

    private companion object {
        const val TAG = "incoming_call"
    }
}
