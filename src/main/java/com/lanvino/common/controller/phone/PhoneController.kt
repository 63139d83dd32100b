/*
 * Tracks SIP calls in progress and drives them through the SDK conversation API. Outgoing calls
 * enter through placeCall and incoming ones through onNewConversation; both go through add, which
 * stores a CallData and the SipConversation under the conversation handle and registers a CallInfo
 * with callsApi. State changes mark calls connected or held and stamp the answer time. The end
 * event removes the call, writes it to the call history and tells observers how many calls remain.
 * The calls list also locks the conversations map.
 */
package com.lanvino.common.controller.phone

import android.text.format.DateUtils
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.handler.SipConversationHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.recordings.RecordingFileManager
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.telecom.ITelecomFramework
import com.lanvino.common.controller.phone.telecom.system.SystemTelecomFramework
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ECallRecordingType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.phone.PhoneNumberUtils

/** The phone: its calls go through the SDK phone once the stack manager is up; the SDK's call events reach it on the main looper. */
class PhoneController {
    /**
     * Listeners' view of the calls; each CallInfo here shares its handle with a CallData in calls.
     */
    val callsApi = CallsApiImpl()

    /**
     * Told at each call end how many calls remain; onConversationEnded casts it back to
     * SyncObservableDelegate to notify.
     */
    val observable: IObservable<IPhoneCtrlObserver> = SyncObservableDelegate()

    fun onStartCtrl() = Log.d(TAG, "onStartCtrl")

    /** The recording mode (ESetting.CallRecording) asks for calls to be recorded; an unreadable mode records none. */
    fun callRecordingEnabled() = try {
        // Any mode other than Off counts as enabled, matched without regard to letter case.
        ECallRecordingType.valueOfIgnoreCase(BriaGraph.settings.getStr(ESetting.CallRecording)) != ECallRecordingType.Off
    } catch (e: IllegalArgumentException) {
        Log.e(TAG, "Unknown call recording mode ${BriaGraph.settings.getStr(ESetting.CallRecording)}")
        false
    }

    /** Records the established call [callId] until it ends; tells the user when it cannot. */
    fun startCallRecording(callId: Int): Boolean {
        val conversation = getConversation(callId)
        // A null conversation skips the SDK, and == true turns a missing stack or call manager
        // into false.
        val started = conversation != null && stackManager?.callManager?.startCallRecording(BriaGraph.application, conversation) == true
        if (!started) RecordingUtils.showErrorCannotStartRecording(BriaGraph.application)
        return started
    }

    fun setMicrophoneMute(mute: Boolean) = Log.d(TAG, "Microphone muted: $mute")

    fun onReadyCtrl() = Log.d(TAG, "onReadyCtrl")

    /**
     * Set once the stack manager is up and read from other threads, hence volatile; until then
     * placeCall returns null and recording cannot start.
     */
    @Volatile
    private var stackManager: SipStackManager? = null

    fun onStackManagerInitialized(stackManager: SipStackManager) {
        Log.d(TAG, "Stack manager of phone ${stackManager.sipPhone.handle()}")
        this.stackManager = stackManager
        // Only from here on do the SDK's conversation events reach conversationHandler.
        SipConversationApi.get(stackManager.sipPhone).addHandler(conversationHandler)
        // Touching the lazy property creates the telecom integration now, when the setting turns
        // it on, instead of on first use.
        telecomFramework
    }

    /**
     * calls and conversations change together under the lock of calls, so a handle is in both or
     * in neither.
     */
    private val calls = mutableListOf<CallData>()
    private val conversations = mutableMapOf<Int, SipConversation>()

    /**
     * A snapshot, so callers can iterate without holding the lock.
     */
    val callListCopy: List<CallData> get() = synchronized(calls) { calls.toList() }

    fun getCall(callId: Int): CallData? = synchronized(calls) { calls.firstOrNull { it.callId == callId } }

    /** The SDK's conversation of the call [callId]. */
    fun getConversation(callId: Int): SipConversation? = synchronized(calls) { conversations[callId] }

    /** Sends [tones] as DTMF into the most important call; false when it is not connected (or there is none). */
    fun sendDtmf(tones: String): Boolean = callsApi.mostImportantCall?.let { call -> tones.all { playDtmf(call.callId, it) } } ?: false

    /** Places a call to [number] on [account] (the primary account when null); false when there is no registered account. */
    fun call(number: String, account: Account?, displayName: String, source: String) = placeCall(number, account, displayName, source) != null

    /** As [call]; the new call's id, or null. */
    fun placeCall(number: String, account: Account?, displayName: String, source: String): Int? {
        val acc = account ?: BriaGraph.accounts.primaryAccount
        val stack = stackManager
        val sdkAccount = acc?.getChannelData(ERegistrationChannel.Sip, "")?.get(ERegistrationChannelData.SdkAccount) as? SipAccount
        // All conditions are checked before any SDK call, so a refused call leaves nothing to
        // clean up.
        if (number.isEmpty() || acc == null || acc.state != ERegistrationState.Registered || stack == null || sdkAccount == null) {
            Log.w(TAG, "call from $source: no number or registered account")
            return null
        }
        val address = if ('@' in number) number else "$number@${acc.getStr(EAccountSetting.Domain)}"
        val conversation = stack.newConversation(sdkAccount, "sip:$address", number, displayName)
        // The conversation starts before add, and direction 0 marks it outgoing.
        conversation.start()
        add(conversation, acc, 0, ECallStates.STATE_CALLING, CallInfo.ECallState.OUTGOING)
        Log.i(TAG, "call ${conversation.handle()} to ${conversation.remoteAddress} from $source")
        return conversation.handle()
    }

    /** Ends the call: cancels it while it calls, refuses it while it rings, hangs it up once established. */
    fun hangUp(callId: Int) = act(callId) { it.end() }

    fun answer(callId: Int) = act(callId) { it.accept() }

    fun reject(callId: Int) = act(callId) { it.reject() }

    fun hold(callId: Int, hold: Boolean) = act(callId) { if (hold) it.hold() else it.unhold() }

    /** Sends a DTMF digit; false when the call is not established. */
    fun playDtmf(callId: Int, digit: Char) = synchronized(calls) { conversations[callId] }?.playDtmf(digit) ?: false

    /** False when there is no such call in progress. */
    private fun act(callId: Int, action: (SipConversation) -> Unit): Boolean {
        // The lookup holds the lock while the action runs outside it, so the SDK call does not run
        // under the lock.
        val conversation = synchronized(calls) { conversations[callId] } ?: return false
        action(conversation)
        return true
    }

    private fun add(conversation: SipConversation, account: Account, direction: Int, state: ECallStates, infoState: CallInfo.ECallState) {
        // direction is 1 for incoming and 0 for outgoing; it later decides missed calls and the
        // history type.
        val data = CallData(conversation.handle(), state).also { it.direction = direction }
        synchronized(calls) { calls.add(data); conversations[conversation.handle()] = conversation }
        // Listeners hear of the call only after it is tracked, so a listener that answers or hangs
        // up finds it.
        callsApi.addCall(CallInfo(conversation.handle()).apply {
            this.state = infoState
            this.direction = direction
            remoteUser = PhoneNumberUtils.getFormattedNumber(conversation.remoteAddress, true)
            remoteDisplayName = conversation.displayName.orEmpty()
            this.account = account
        })
    }

    private val conversationHandler = object : SipConversationHandler {
        override fun onNewConversation(conversation: SipConversation) {
            // A call on an SDK account that matches no app account is never tracked.
            val account = BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.account)) ?: return
            Log.i(TAG, "incoming call ${conversation.handle()} from ${conversation.remoteAddress}")
            add(conversation, account, 1, ECallStates.STATE_CALLING, CallInfo.ECallState.INCOMING)
        }

        override fun onConversationStateChanged(conversation: SipConversation, state: SipConversation.State) {
            // Only Connected and Held matter; every other state leaves the call as it is.
            if (state != SipConversation.State.Connected && state != SipConversation.State.Held) return
            val data = getCall(conversation.handle()) ?: return
            val info = callsApi.getCall(conversation.handle()) ?: return
            data.onHold = state == SipConversation.State.Held
            info.state = if (data.onHold) CallInfo.ECallState.HELD else CallInfo.ECallState.CONNECTED
            data.callState = ECallStates.STATE_CONFIRMED
            // The answer time is set only at the first Connected or Held, so later hold and resume
            // keep it, and recording is requested once per call.
            if (data.callAnswerTimestamp == 0L) {
                data.callAnswerTimestamp = System.currentTimeMillis()
                if (callRecordingEnabled()) callsApi.requestCallRecordingStart()
            }
            BriaGraph.trackCallHandover.onCallStateChange(data)
            callsApi.updateCall(info)
        }

        override fun onConversationEnded(conversation: SipConversation, statusCode: Int, statusText: String) {
            val data = getCall(conversation.handle()) ?: return
            val info = callsApi.getCall(conversation.handle()) ?: return
            // Removal and count share one lock, so left is exact: ending one of two calls tells
            // observers 1.
            val left = synchronized(calls) { calls.remove(data); conversations.remove(data.callId); calls.size }
            data.callState = ECallStates.STATE_DISCONNECTED
            data.callDisconnectTimestamp = System.currentTimeMillis()
            BriaGraph.trackCallHandover.onCallStateChange(data)
            // Duration runs from answer to disconnect in whole seconds: answered at 10000 ms and
            // ended at 75500 ms gives 65, and an unanswered call gives 0.
            val seconds = if (data.callAnswerTimestamp == 0L) 0 else ((data.callDisconnectTimestamp - data.callAnswerTimestamp) / 1000).toInt()
            info.statusCode = statusCode
            info.statusText = statusText
            info.callTimeStr = DateUtils.formatElapsedTime(seconds.toLong())
            // recorded is true only when stopCallRecording returns true for this call.
            val recorded = stackManager?.callManager?.stopCallRecording(data.callId) == true
            // Missed means incoming and never answered.
            writeToHistory(info, seconds, missed = data.direction == 1 && data.callAnswerTimestamp == 0L, recorded)
            callsApi.endCall(info)
            (observable as SyncObservableDelegate).notifyObservers { it.onCallEnded(left) }
        }
    }

    /** Writes the ended call to the history; a [recorded] call's temp file becomes the entry's recording, indexed for the account. */
    private fun writeToHistory(call: CallInfo, seconds: Int, missed: Boolean, recorded: Boolean) {
        // Missed takes priority over direction; otherwise direction 1 is incoming and anything
        // else outgoing.
        val type = if (missed) CallType.MISSED else if (call.direction == 1) CallType.INCOMING else CallType.OUTGOING
        val entity = CallLogEntity(provisioningUser = BriaGraph.settings.owner.orEmpty(), accountDomain = call.account?.getStr(EAccountSetting.Domain).orEmpty(),
            number = call.remoteUser, name = call.remoteDisplayName, date = call.startTime, durationSeconds = seconds, callType = type, unread = missed)
        // put emits the new entry's id, and the recording's file name derives from it, so naming
        // waits for the insert.
        BriaGraph.callLogRepo.put(entity).subscribe({ id ->
            val name = RecordingUtils.getFileNameFromCallLogId(id.toInt())
            // Rename and index run in order and stop at the first failure; the entry gets the file
            // name only when both succeed.
            if (recorded && RecordingUtils.renameTempFile(BriaGraph.application, call.callId, name) && RecordingFileManager.insert(name))
                BriaGraph.callLogRepo.updateRecordFileName(id, name).subscribe({}, { Log.e(TAG, "Recording $name not in history", it) })
        }, { Log.e(TAG, "Call ${call.callId} not written to history", it) })
    }

    /** The system telecom integration, when the setting turns it on. */
    val telecomFramework: ITelecomFramework? by lazy {
        // Read once, on first access; a later change of the setting neither creates nor drops the
        // integration.
        if (BriaGraph.settings.getBool(ESetting.FeatureTelecomFrameworkIntegration)) SystemTelecomFramework(this) else null
    }

    private companion object {
        const val TAG = "PhoneController"
    }
}
