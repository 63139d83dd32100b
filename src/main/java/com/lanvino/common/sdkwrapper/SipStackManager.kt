package com.lanvino.common.sdkwrapper

import android.content.Context
import android.media.AudioManager
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.util.Log
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.device.DeviceFeatures

/** The app's side of the SDK phone: created once the SDK is up, stopped before the SDK is destroyed. */
class SipStackManager(
        context: Context, videoController: VideoController, phoneCtrl: PhoneController, val sipPhone: SipPhoneAndroid,
        private val settings: Settings, accounts: IAccounts, ownPresenceManager: OwnPresenceManager, audioManager: AudioManager,
        private val mediaEncryption: MediaEncryption, toaster: Toaster, device: Device, deviceFeatures: DeviceFeatures) {
    val callManager = CallManager(sipPhone)

    /** A new call on [sdkAccount] to [number] at [address]: it offers the account's media encryption and carries the GPS header when one is due. */
    fun newConversation(sdkAccount: SipAccount, address: String, number: String, displayName: String): SipConversation {
        val conversation = SipConversationApi.get(sipPhone).newConversation(sdkAccount, address, displayName)
        conversation.mediaInfo = Conversation.MediaInfo().also { mediaEncryption.applyEncryptionMode(sdkAccount, it) }
        val emergency = settings.getList(ESetting.EmergencyNumbers, String::class.java)?.contains(number) == true
        BriaGraph.addGpsSipHeader.headersToAdd(emergency).forEach(conversation::addSipHeader)
        return conversation
    }

    fun stop() {
        Log.d("SipStackManager", "Stopped, phone ${sipPhone.handle()}")
    }
}
