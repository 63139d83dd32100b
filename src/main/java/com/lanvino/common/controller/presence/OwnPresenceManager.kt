package com.lanvino.common.controller.presence

/** The user's own presence; created at start-up. */
class OwnPresenceManager {
    @Volatile
    var presence: OwnPresence? = null
        private set

    fun updateAndSavePresence(presence: OwnPresence) {
        this.presence = presence
    }
}
