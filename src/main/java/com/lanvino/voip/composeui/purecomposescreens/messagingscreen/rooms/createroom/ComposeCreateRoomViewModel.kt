package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.createroom

import android.os.Bundle
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers.AddMembersChoice
import com.lanvino.voip.ui.main.im.ConvPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.MutableStateFlow

/** A new room: its name and the buddies chosen to be invited, kept until it is created. */
class ComposeCreateRoomViewModel : AddMembersChoice() {
    val error = MutableStateFlow<String?>(null)
    private var request: Disposable? = null

    /** The choice stays for the room to be created. */
    override fun addSelectedMembers(navigationData: Bundle?) {}

    /** Creates the room; once joined its conversation opens through [open], with the chosen buddies to invite. */
    fun create(name: String, open: (Bundle) -> Unit) {
        val invitees = ArrayList(selectedBuddies.map(BuddyKeyUtils::getNewBuddyKey))
        request?.dispose()
        request = BriaGraph.chatApi.createRoom(name).observeOn(AndroidSchedulers.mainThread()).subscribe({ room ->
            error.value = null
            clearListOfSelectedBuddies()
            open(Bundle().apply {
                putLong(ConvPresenter.EXTRA_CHAT_ROOM_ID, room.id)
                putStringArrayList(ConvPresenter.EXTRA_BUDDY_IDS, invitees)
            })
        }) { error.value = it.message }
    }

    /** Joins the room at [address]; once joined its conversation opens through [open]. */
    fun join(address: String, open: (Bundle) -> Unit) {
        request?.dispose()
        request = BriaGraph.chatApi.joinRoom(address).observeOn(AndroidSchedulers.mainThread()).subscribe({ room ->
            error.value = null
            open(Bundle().apply { putLong(ConvPresenter.EXTRA_CHAT_ROOM_ID, room.id) })
        }) { error.value = it.message }
    }

    override fun onCleared() {
        request?.dispose()
    }
}
