/*
 * Turns each chat room state event into a debug log line and a CONVERSATION_UPDATED event on the
 * given presenter, so a subscribed ConvScreen reloads its whole message list.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

private val LOG_TAG = "ConvPresenter"

internal class ConvPresenterRoomStateHandler(
    val presenter: ConvPresenter
) : (com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent) -> Unit {
    override fun invoke(it: com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent) {
        Log.d(
            LOG_TAG,
            "Room " + it.key + " state changed to " + it.state.name
        )
        // Every room state change, whatever the new state, fires CONVERSATION_UPDATED with false.
        presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED, false)
    }
}
