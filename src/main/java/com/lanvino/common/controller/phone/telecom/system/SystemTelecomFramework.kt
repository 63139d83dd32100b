package com.lanvino.common.controller.phone.telecom.system

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.telecom.ITelecomFramework
import com.lanvino.common.util.Log

/** Outgoing system calls are placed through the phone; a call the phone holds is not offered as incoming. */
class SystemTelecomFramework(private val phone: PhoneController) : ITelecomFramework {
    private val connectionListener = object : IBriaConnectionListener {
        override fun onShowIncomingCallUi(connection: BriaConnection) = Unit
        override fun onCallAudioStateChanged(connection: BriaConnection, state: CallAudioState) = Unit
        override fun onAnswer(connection: BriaConnection, videoState: Int) = connection.setActive()
        override fun onReject(connection: BriaConnection) = end(connection, DisconnectCause.REJECTED)
        override fun onDisconnect(connection: BriaConnection) = end(connection, DisconnectCause.LOCAL)
        override fun onPlayDtmfTone(connection: BriaConnection, tone: Char) = Unit
        override fun onStopDtmfTone(connection: BriaConnection) = Unit
        override fun onSilence(connection: BriaConnection) = Unit
        override fun onStateChanged(connection: BriaConnection, state: Int) = Log.d("Connection ${connection.callId} state $state")
        override fun onHold(connection: BriaConnection) = connection.setOnHold()
        override fun onUnhold(connection: BriaConnection) = connection.setActive()
    }

    private fun end(connection: BriaConnection, cause: Int) {
        connection.setDisconnected(DisconnectCause(cause))
        connection.destroy()
    }

    override val serviceListener = object : IBriaConnectionServiceListener {
        override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection =
            Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))

        override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) = Unit

        override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
            val number = request.address?.schemeSpecificPart.orEmpty()
            if (!phone.call(number, null, "", "telecom")) return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
            return BriaConnection(phone.callListCopy.last().callId, connectionListener).apply {
                setAddress(request.address, android.telecom.TelecomManager.PRESENTATION_ALLOWED)
                setDialing()
            }
        }

        override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) = Unit
    }
}
