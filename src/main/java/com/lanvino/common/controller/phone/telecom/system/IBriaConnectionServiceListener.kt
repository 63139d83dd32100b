/*
 * The telecom system's connection requests, handed on by the connection service.
 * SystemTelecomFramework answers each one with a BriaConnection for the call or with a failed
 * connection, and does nothing on the failure callbacks.
 */
package com.lanvino.common.controller.phone.telecom.system

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.PhoneAccountHandle

/** Receives the connection requests of the system's telecom framework. */
interface IBriaConnectionServiceListener {
    /**
     * The return type is non-null, so a request that cannot be served returns a failed Connection
     * instead.
     */
    fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection
    fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest)
    fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection
    fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest)
}
