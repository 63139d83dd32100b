/*
 * Bridges PhoneController and Android's Telecom framework in both directions. On construction it
 * listens to call events and account registration, and it keeps one self-managed PhoneAccount for
 * each registered SIP account. An incoming SIP call is reported with addNewIncomingCall, which
 * carries the call id in its extras. The system then asks serviceListener for a connection, which
 * is built by connect and stored in connections by call id. The system's requests on that
 * connection come back through connectionListener into PhoneController, while SIP updates and ends
 * reach the connection through callsListener.
 */
package com.lanvino.common.controller.phone.telecom.system

import android.content.ComponentName
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.telecom.ITelecomFramework
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The system's telecom framework over the phone: each registered SIP account has a self-managed PhoneAccount, each
 * call a [BriaConnection] whose requests act on the SIP call, and the SIP call's answer and end reach the connection.
 */
class SystemTelecomFramework(private val phone: PhoneController) : ITelecomFramework {
    /**
     * Fetched from the application on every use, not kept.
     */
    private val telecomManager: TelecomManager get() = BriaGraph.application.getSystemService(TelecomManager::class.java)
    /**
     * Filled by connect and emptied only by end; callsListener finds a call's connection here by
     * call id.
     */
    private val connections = ConcurrentHashMap<Int, BriaConnection>()

    private val connectionListener = object : IBriaConnectionListener {
        // Rings only while the SIP call still exists; a null from getCall skips the notification.
        override fun onShowIncomingCallUi(connection: BriaConnection) { phone.callsApi.getCall(connection.callId)?.let(BriaGraph.incomingCallNotification::ring) }
        override fun onCallAudioStateChanged(connection: BriaConnection, state: CallAudioState) = Unit
        override fun onAnswer(connection: BriaConnection, videoState: Int) { phone.answer(connection.callId) }
        // end runs first and removes the entry, so the onCallEnded that follows the reject finds
        // no connection and does not end it again as REMOTE.
        override fun onReject(connection: BriaConnection) { end(connection, DisconnectCause.REJECTED); phone.reject(connection.callId) }
        override fun onDisconnect(connection: BriaConnection) { end(connection, DisconnectCause.LOCAL); phone.hangUp(connection.callId) }
        override fun onPlayDtmfTone(connection: BriaConnection, tone: Char) { phone.playDtmf(connection.callId, tone) }
        override fun onStopDtmfTone(connection: BriaConnection) = Unit
        // Not tied to this connection's call, since silenceRingtone takes no call id.
        override fun onSilence(connection: BriaConnection) = phone.callsApi.silenceRingtone()
        override fun onStateChanged(connection: BriaConnection, state: Int) = Log.d("Connection ${connection.callId} state $state")
        override fun onHold(connection: BriaConnection) { phone.hold(connection.callId, true) }
        override fun onUnhold(connection: BriaConnection) { phone.hold(connection.callId, false) }
    }

    /** The SIP calls' changes reach their connections; an incoming SIP call is offered to the system, else it rings as without Telecom. */
    private val callsListener = object : CallsApiAdapter() {
        override fun onNewCall(newCall: CallInfo, first: Boolean) {
            // A call with no account gets neither a connection nor a ring here.
            val account = newCall.account ?: return
            // Only incoming calls are offered to the system; other new calls get no connection
            // here.
            if (newCall.state != CallInfo.ECallState.INCOMING) return
            // A PhoneAccount exists only after updatePhoneAccount registered it. For example, a
            // new incoming call 7 on a registered account puts 7 into the extras, and
            // onCreateIncomingConnection reads it back. Without a PhoneAccount, the app rings on
            // its own.
            if (telecomManager.getPhoneAccount(handleOf(account)) != null)
                telecomManager.addNewIncomingCall(handleOf(account), Bundle().apply { putInt(EXTRA_CALL_ID, newCall.callId) })
            else BriaGraph.incomingCallNotification.ring(newCall)
        }

        override fun onCallUpdated(call: CallInfo) {
            val connection = connections[call.callId] ?: return
            // Every update of a call that is not HELD sets its connection active.
            if (call.state == CallInfo.ECallState.HELD) connection.setOnHold() else connection.setActive()
        }

        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            // Only calls still in the map are ended here, with cause REMOTE.
            connections[endedCall.callId]?.let { end(it, DisconnectCause.REMOTE) }
        }
    }

    /** A call that ends other than through its connection counts as ended by the other side. */
    private fun end(connection: BriaConnection, cause: Int) {
        // Removal comes first, so callsListener no longer reaches this connection.
        connections.remove(connection.callId)
        connection.setDisconnected(DisconnectCause(cause))
        connection.destroy()
    }

    private val accountsObserver = object : IAccountsStateObserver {
        // Only whole-account registration changes feed the PhoneAccount; channel changes are
        // ignored.
        override fun onStateChanged(account: Account, state: ERegistrationState) = updatePhoneAccount(account, state)
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) = Unit
    }

    init {
        phone.callsApi.addListener(callsListener)
        BriaGraph.accounts.attachStateObserver(accountsObserver)
        // Accounts present at construction get their PhoneAccount from their current state here,
        // not only on a later change.
        BriaGraph.accounts.accounts.forEach { updatePhoneAccount(it, it.state) }
    }

    /**
     * onCreateOutgoingConnection finds the calling account by comparing handles, so the same
     * identifier must give an equal handle, which it does because the component and id are the
     * same.
     */
    fun handleOf(account: Account) = PhoneAccountHandle(ComponentName(BriaGraph.application, BriaConnectionService::class.java), account.identifier)

    /** A registered SIP account gets a PhoneAccount; an unregistered one loses it. */
    private fun updatePhoneAccount(account: Account, state: ERegistrationState) {
        // Non-SIP accounts never get a PhoneAccount.
        if (account.type != EAccountType.Sip) return
        if (state == ERegistrationState.Registered) {
            // A missing account name becomes an empty label.
            telecomManager.registerPhoneAccount(PhoneAccount.builder(handleOf(account), account.getStr(EAccountSetting.AccountName).orEmpty())
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
        } else if (state == ERegistrationState.Unregistered) {
            // States other than Registered and Unregistered leave any existing PhoneAccount as it
            // is.
            telecomManager.unregisterPhoneAccount(handleOf(account))
        }
    }

    /**
     * A second connection for the same call id replaces the first in the map.
     */
    private fun connect(callId: Int, request: ConnectionRequest) = BriaConnection(callId, connectionListener).apply {
        connectionProperties = Connection.PROPERTY_SELF_MANAGED
        setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
        connections[callId] = this
    }

    override val serviceListener = object : IBriaConnectionServiceListener {
        override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
            // Missing extras or a missing key give -1. When no call is found for the id, the
            // system gets a failed connection with cause ERROR.
            val callId = request.extras?.getInt(EXTRA_CALL_ID, -1) ?: -1
            if (phone.getCall(callId) == null) return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
            return connect(callId, request).apply { setRinging() }
        }

        override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) = Unit

        override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
            // For the address tel:100, the scheme-specific part is 100; a null address gives an
            // empty number.
            val number = request.address?.schemeSpecificPart.orEmpty()
            // When no account's handle matches the request, null is passed to placeCall.
            val callAccount = BriaGraph.accounts.accounts.firstOrNull { handleOf(it) == request.accountHandle }
            // A null id from placeCall means no SIP call was started, so the system gets a failed
            // connection.
            val callId = phone.placeCall(number, callAccount, "", "telecom") ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
            return connect(callId, request).apply { setDialing() }
        }

        override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) = Unit
    }

    private companion object {
        /**
         * The extras key that carries the SIP call id from addNewIncomingCall to
         * onCreateIncomingConnection.
         */
        const val EXTRA_CALL_ID = "com.lanvino.CALL_ID"
    }
}
