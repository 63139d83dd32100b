/*
 * Invites the selection into an existing room and clears it without waiting for the result.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers

import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.rxkotlin.subscribeBy

/** Adds the chosen buddies to the room the screen's arguments name (ROOM_MEMBERS_ROOM_ID) by inviting them. */
class ComposeAddMembersViewModel : AddMembersChoice() {
    override fun addSelectedMembers(navigationData: Bundle?) {
        // No arguments or no key read as id 0; when no room is found, the selection is kept.
        val room = BriaGraph.imData.chatRepo.getChatRoom(navigationData?.getLong(ROOM_ID) ?: 0) ?: return
        // Only failures are observed, and they are logged.
        BriaGraph.chatApi.rooms.invite(room, selectedBuddies.map { it.key.remoteAddress }).subscribeBy({ Log.fail("ComposeAddMembersViewModel", it) })
        clearListOfSelectedBuddies()
    }

    companion object {
        const val ROOM_ID = "ROOM_MEMBERS_ROOM_ID"
    }
}
