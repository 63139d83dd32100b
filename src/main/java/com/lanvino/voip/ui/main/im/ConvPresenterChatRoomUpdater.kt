/*
 * Keeps a presenter in step with a chat room list: every room matching the tracked chatKey becomes
 * presenter.chatRoom, re-emits any current conversation and launches a counter update.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log
import kotlinx.coroutines.launch

private val LOG_TAG = "ConvPresenter"

internal class ConvPresenterChatRoomUpdater(
    val  room: com.lanvino.common.controller.im.roomdb.entities.ChatRoom,
    val presenter: ConvPresenter
) : (List<com.lanvino.common.controller.im.roomdb.entities.ChatRoom>) -> Unit {
    override fun invoke(list: List<com.lanvino.common.controller.im.roomdb.entities.ChatRoom>) {
        val target = list.filter { it.chatKey == room.chatKey }
        target.forEach {
            Log.d(LOG_TAG, "updated  $it")
            presenter.chatRoom = it
            presenter.conversation?.let {
                presenter.conversationUpdatedSubject.onNext(it)
            }
            val scope = presenter.scope
            scope.launch {
                // This reads presenter.chatRoom when the coroutine runs, not when it is launched,
                // so with several matches it may see a later one.
                presenter.im?.updateRoomCounters(presenter.chatRoom)
            }
        }
    }
}
