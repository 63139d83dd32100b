package com.lanvino.common.controller.collaboration.utils

import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.util.BriaError

/** An [ICollaborationObserver] that hears nothing until a member is overridden. */
open class CollabObserverAdapter : ICollaborationObserver {
    override fun OnCollabSubscribeFail(error: String) {}
    override fun onCollabCallError(error: BriaError) {}
    override fun onScreenshareStarted(url: String) {}
}
