/*
 * Builds the Messaging section. conversationRows merges non-deleted one-to-one conversations and
 * chat rooms into one list, ordered by the time of each one's last message. The composable
 * recomputes that list on the main thread whenever the IM data signals a change. Roster buddies
 * are kept up to date the same way. Clicks hand bundles to the callbacks: a conversation or room
 * id, a new conversation's buddy key list, or a buddy key for the presence and call links.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen

import android.os.Bundle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter
import com.lanvino.voip.ui.main.im.ConvPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

/** A conversation of the Messaging list: its peer, last message and unread count. */
data class ConversationRow(val id: Long, val peer: String, val lastMessage: String, val unread: Int, val room: Boolean = false)

/** The conversations, the one with the latest message first. */
fun conversationRows(imData: ImData): List<ConversationRow> = imData.getConversations().filterNot { it.isDeleted }
    .map { conversation ->
        val id = conversation.id!!
        // A conversation with no messages gets sort time 0 below, so it sinks to the bottom.
        val last = imData.getMessagesForConversation(id).lastOrNull()
        // When no IM address can be taken from the remote key, the raw key is shown.
        val peer = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey) ?: conversation.remoteKey
        // Each row is paired with its sort time, and the pair is dropped after sorting.
        // sortedByDescending is stable, so on equal times conversations stay ahead of rooms.
        ConversationRow(id, peer, last?.message.orEmpty(), imData.getUnreadMessagesForConversation(id).size) to (last?.modTime ?: 0)
    }
    .plus(imData.chatRepo.getChatRooms().map { room ->
        val last = imData.chatRepo.getLastMessageForChatRoom(room.id)
        // Unread is counted by scanning every message of the room for UNREAD.
        val unread = imData.chatRepo.getMessages(room.id).count { it.readState == MessageReadState.UNREAD }
        // A room with an empty name shows its chat key's user@domain instead.
        ConversationRow(room.id, room.name.ifEmpty { room.chatKey.userAtDomain }, last?.text.orEmpty(), unread, room = true) to (last?.creationTime ?: 0)
    })
    .sortedByDescending { it.second }.map { it.first }

/**
 * The Messaging section: the conversations, each opening CONVERSATION through [openConversation]; below them the
 * roster's buddies, each starting a conversation with that buddy, its presence opening its details through [openBuddy]
 * and its call offering its numbers through [callBuddy].
 */
@Composable
fun ComposeConversationsList(openConversation: (Bundle) -> Unit, openBuddy: (Bundle) -> Unit = {}, callBuddy: (Bundle) -> Unit = {},
                             openStartInt: (Int) -> Unit = {}) {
    val imData = BriaGraph.imData
    val rows by produceState(conversationRows(imData)) {
        // Both sources are reduced to a bare signal, and every signal rebuilds the whole list.
        // awaitDispose disposes the subscription when the list leaves composition.
        val changes = imData.messagesChanged.map { Unit }.mergeWith(imData.chatRepo.chatRoomsObservable.map { Unit })
            .observeOn(AndroidSchedulers.mainThread()).subscribe { value = conversationRows(imData) }
        awaitDispose { changes.dispose() }
    }
    // Only XmppBuddy entries of the roster are listed.
    val buddies by produceState(BriaGraph.xmppBuddies.allBuddies.filterIsInstance<XmppBuddy>()) {
        val changes = BriaGraph.xmppBuddies.buddiesFlowable.observeOn(AndroidSchedulers.mainThread())
            .subscribe { value = BriaGraph.xmppBuddies.allBuddies.filterIsInstance<XmppBuddy>() }
        awaitDispose { changes.dispose() }
    }
    LazyColumn {
        item {
            Row {
                // These start ints go to openStartInt, which in the main screen opens a new
                // compose holder.
                TextButton(onClick = { openStartInt(32) }) { Text(stringResource(R.string.tCreateRoom)) }
                TextButton(onClick = { openStartInt(31) }) { Text(stringResource(R.string.tJoinRoom)) }
            }
        }
        items(rows) { row ->
            Row(Modifier.fillMaxWidth().clickable { openConversation(Bundle().apply { putLong(if (row.room) ConvPresenter.EXTRA_CHAT_ROOM_ID else ConvPresenter.EXTRA_CONVERSATION_ID, row.id) }) }
                .padding(16.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(row.peer)
                    Text(row.lastMessage)
                }
                if (row.unread > 0) Text(row.unread.toString())
            }
        }
        // The heading is added only when there are buddies to list under it.
        if (buddies.isNotEmpty()) item { Text(stringResource(R.string.tStartConversation), Modifier.padding(16.dp)) }
        items(buddies) { buddy ->
            val key = Bundle().apply { putString(XmppBuddyDisplayPresenter.KEY, buddy.buddyKey) }
            Row {
                Text(buddy.formattedNames.nameForDisplay, Modifier.weight(1f).clickable {
                    openConversation(Bundle().apply {
                        // A new conversation is described by a one-element buddy key list and the
                        // XMPP chat type id.
                        putStringArrayList(ConvPresenter.EXTRA_BUDDY_IDS, arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy)))
                        putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                    })
                }.padding(16.dp))
                Text(stringResource(XmppBuddyDisplayPresenter.presenceTextResId(buddy.presence)), Modifier.clickable { openBuddy(key) }.padding(16.dp))
                Text(stringResource(R.string.tChatRoomCall), Modifier.clickable { callBuddy(key) }.padding(16.dp))
            }
        }
    }
}
