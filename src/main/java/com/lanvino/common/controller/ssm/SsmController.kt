package com.lanvino.common.controller.ssm

/** The controller of server-side messaging; created at start-up. */
class SsmController {
    private val read = mutableSetOf<String>()

    /** The messages (their URLs) the user has opened. */
    val readMessages: Set<String> get() = read

    fun markMessageAsRead(url: String) {
        read.add(url)
    }
}
