package com.lanvino.common.controller.phone

import com.counterpath.sdk.SipConversation
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.telecom.ITelecomFramework
import com.lanvino.common.controller.phone.telecom.system.SystemTelecomFramework
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates

import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/** The phone: its calls go through the SDK phone once the stack manager is up. */
class PhoneController {
    val callsApi = CallsApiImpl()

    val observable: IObservable<IPhoneCtrlObserver> = SyncObservableDelegate()

    fun onStartCtrl() = Log.d(TAG, "onStartCtrl")

    /** No setting turns call recording on. */
    fun callRecordingEnabled() = false

    @Volatile
    private var microphoneMuted = false

    fun setMicrophoneMute(mute: Boolean) { microphoneMuted = mute; Log.d(TAG, "Microphone muted: $mute") }

    fun onReadyCtrl() = Log.d(TAG, "onReadyCtrl")

    fun onStackManagerInitialized(stackManager: SipStackManager) = Log.d(TAG, "Stack manager of phone ${stackManager.sipPhone.handle()}")

    private val calls = mutableListOf<CallData>()
    private val conversations = mutableMapOf<Int, SipConversation>()

    val callListCopy: List<CallData> get() = synchronized(calls) { calls.toList() }

    fun getCall(callId: Int): CallData? = synchronized(calls) { calls.firstOrNull { it.callId == callId } }

    /** The SDK's conversation of the call [callId]. */
    fun getConversation(callId: Int): SipConversation? = synchronized(calls) { conversations[callId] }

    /** Sends [tones] as DTMF into the first connected call; false when no call is connected. */
    fun sendDtmf(tones: String): Boolean = synchronized(calls) { conversations.values.any { it.playDtmf(tones) } }

    /** Places a call to [number] on [account] (the primary account when null); false when there is no registered account. */
    fun call(number: String, account: Account?, displayName: String, source: String): Boolean {
        val acc = account ?: BriaGraph.accounts.primaryAccount
        if (number.isEmpty() || acc == null || acc.state != ERegistrationState.Registered) {
            Log.w(TAG, "call from $source: no number or registered account")
            return false
        }
        val conversation = SipConversation("sip:$number@${acc.getStr(EAccountSetting.Domain)}", displayName)
        conversation.start()
        synchronized(calls) {
            calls.add(CallData(conversation.handle(), ECallStates.STATE_CALLING))
            conversations[conversation.handle()] = conversation
        }
        callsApi.addCall(CallInfo(conversation.handle()))
        Log.i(TAG, "call ${conversation.handle()} to ${conversation.remoteAddress} from $source")
        return true
    }

    /** The system telecom integration, when the setting turns it on. */
    val telecomFramework: ITelecomFramework? by lazy {
        if (BriaGraph.settings.getBool(ESetting.FeatureTelecomFrameworkIntegration)) SystemTelecomFramework(this) else null
    }

    private companion object {
        const val TAG = "PhoneController"
    }
}
