/*
 * Keeps VideoController.isSendingBlocked in step with the screen. start registers one receiver for
 * the screen-off and screen-on broadcasts, and each broadcast sets the flag to whether the screen
 * just went off.
 */
package com.lanvino.common.feature

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.controller.video.VideoController

/** Blocks sending video while the screen is off. */
class BlockSendingOfVideoWhenScreenIsOff(private val context: Context, private val videoController: VideoController) {
    private var receiver: BroadcastReceiver? = null

    @Synchronized
    fun start() {
        // Repeated or concurrent calls register no second receiver. The flag keeps its earlier
        // value until the first broadcast arrives.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Any other action the filter lets through, i.e. screen-on, clears the flag.
                videoController.isSendingBlocked = intent.action == Intent.ACTION_SCREEN_OFF
            }
        }
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
    }
}
