package com.lanvino.common.controller.presence

/** The presence the user shows: a status and a note. */
data class OwnPresence(val status: EPresenceStatus, val note: String)
