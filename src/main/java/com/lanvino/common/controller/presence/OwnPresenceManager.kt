package com.lanvino.common.controller.presence

/** The user's own presence; created at start-up. */
class OwnPresenceManager
