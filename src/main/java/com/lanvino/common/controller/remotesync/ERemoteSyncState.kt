package com.lanvino.common.controller.remotesync

/** State of a remote sync connection; Unauthorized: the socket is open and the login not yet accepted. */
enum class ERemoteSyncState { Disconnected, Connecting, Unauthorized, Connected }

class ConnectionStateEvent(val currentState: ERemoteSyncState)
