package com.lanvino.common.sdkwrapper

import android.content.Context
import android.media.AudioManager
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.util.Log
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.device.DeviceFeatures

/** The app's side of the SDK phone: created once the SDK is up, stopped before the SDK is destroyed. */
class SipStackManager(
        context: Context, videoController: VideoController, phoneCtrl: PhoneController, val sipPhone: SipPhoneAndroid,
        settings: Settings, accounts: IAccounts, ownPresenceManager: OwnPresenceManager, audioManager: AudioManager,
        mediaEncryption: MediaEncryption, toaster: Toaster, device: Device, deviceFeatures: DeviceFeatures) {
    val callManager = CallManager()

    fun stop() {
        Log.d("SipStackManager", "Stopped, phone ${sipPhone.handle()}")
    }
}
