/*
 * Receives the events of a collaboration session.
 */
package com.lanvino.common.controller.collaboration

import com.lanvino.common.util.BriaError

/** Hears a collaboration session's events. */
interface ICollaborationObserver {
    fun OnCollabSubscribeFail(error: String)
    fun onCollabCallError(error: BriaError)
    fun onScreenshareStarted(url: String)
}
