/*
 * Keeps the member list of one chat room current: getMembersForRoom binds a room id and subscribes
 * to repository changes, and each change or search edit runs show, which rebuilds a Success state
 * from the stored room. The call dialog, search bar and expanded entry are plain state flows the
 * screen drives through the setters. Invitations, from the add-members choice or a resend, go
 * through invite, which reports success as a snackbar event; opening a chat is likewise an event
 * the screen must collect.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members

import android.os.Bundle
import androidx.compose.ui.text.input.TextFieldValue
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.addmembers.AddMembersChoice
import com.lanvino.voip.ui.main.im.ConvPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** The members of a chat room, searched by name; a member can be called, messaged, invited again or removed. */
class ComposeRoomMembersViewModel : AddMembersChoice() {
    /** A member: its address in the room and, when on the roster, its buddy. */
    data class MemberEntry(val participantKey: XmppChatParticipantKey, val xmppBuddy: XmppBuddy?, val avatarIcon: Int?, val nameForDisplay: String)

    /**
     * Moving back to NotInitiated is what lets getMembersForRoom reload a room it already shows.
     */
    sealed class ComposeUiStates {
        object NotInitiated : ComposeUiStates()
        object Loading : ComposeUiStates()
        object Error : ComposeUiStates()
        data class Success(val members: List<MemberEntry>, val isPublic: Boolean, val isGroupChat: Boolean) : ComposeUiStates()
    }

    sealed class ComposeRoomMembersViewModelEvents {
        data class ShowSnackbar(val message: String) : ComposeRoomMembersViewModelEvents()
        /** Opens the conversation the arguments name. */
        data class OpenChat(val chatRoom: Bundle) : ComposeRoomMembersViewModelEvents()
    }

    private val app get() = BriaGraph.application
    private val repo get() = BriaGraph.imData.chatRepo
    private var changes: Disposable? = null
    var currentRoomId = 0L
        private set
    val currentRoom = MutableStateFlow<ChatRoom?>(null)
    val uiStates = MutableStateFlow<ComposeUiStates>(ComposeUiStates.NotInitiated)
    /**
     * Events emitted while nothing collects are dropped; the buffer of 8 lets tryEmit succeed for
     * a slow collector.
     */
    val events = MutableSharedFlow<ComposeRoomMembersViewModelEvents>(extraBufferCapacity = 8)
    val amIOwnerFlow = MutableStateFlow(false)
    val searchString = MutableStateFlow(TextFieldValue(""))
    val isSearchExpanded = MutableStateFlow(false)
    val expandedMemberEntry = MutableStateFlow<MemberEntry?>(null)
    val showCallDialog = MutableStateFlow(false)
    val selectedBuddy = MutableStateFlow<XmppBuddy?>(null)
    val selectedBuddyKey = MutableStateFlow<XmppChatParticipantKey?>(null)
    val selectedNumber = MutableStateFlow<String?>(null)
    val cannotAddMembersMessage: String get() = app.getString(R.string.tRoomNotAvailable)

    fun setUiStateToNotInitiated() {
        uiStates.value = ComposeUiStates.NotInitiated
    }

    /** Lists the room's members from now on, unless they are listed already. */
    fun getMembersForRoom(roomId: Long) {
        // For example, a second call with room 5 after it loaded returns at once; currentRoomId
        // starts at 0 with NotInitiated, so a first call with 0 still proceeds.
        if (roomId == currentRoomId && uiStates.value != ComposeUiStates.NotInitiated) return
        currentRoomId = roomId
        uiStates.value = ComposeUiStates.Loading
        // Only the newest room's subscription may call show.
        changes?.dispose()
        show()
        // Any change to any chat room rebuilds the whole list on the main thread.
        changes = repo.chatRoomsObservable.observeOn(AndroidSchedulers.mainThread()).subscribe { show() }
    }

    private fun show() {
        // On a missing room, currentRoom and amIOwnerFlow keep their earlier values.
        val room = repo.getChatRoom(currentRoomId) ?: return run { uiStates.value = ComposeUiStates.Error }
        currentRoom.value = room
        val self = room.accountId
        amIOwnerFlow.value = room.owner == self
        val search = searchString.value.text
        // Each address is looked up as a roster buddy of the room's account; if none is found, the
        // address itself is the display name. Matching ignores case and an empty search keeps all,
        // so "ann" keeps "Anna".
        val members = room.members.map { address ->
            val buddy = BriaGraph.xmppBuddies.getBuddyByNewKey(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, self, address)) as? XmppBuddy
            MemberEntry(XmppChatParticipantKey(self, address), buddy, null, buddy?.formattedNames?.nameForDisplay ?: address)
        }.filter { search.isEmpty() || it.nameForDisplay.contains(search, true) }
        uiStates.value = ComposeUiStates.Success(members, room.publicRoom, false)
    }

    /**
     * False also when no room is loaded yet.
     */
    fun canAddMembers() = currentRoom.value?.state == ChatRoomState.Joined

    fun setSearchString(value: TextFieldValue) {
        searchString.value = value
        show()
    }

    fun setIsSearchExpanded(expanded: Boolean) {
        isSearchExpanded.value = expanded
    }

    fun setExpandedMemberEntry(entry: MemberEntry?) {
        expandedMemberEntry.value = entry
    }

    /** Asks which of the buddy's numbers to call. */
    fun call(buddy: XmppBuddy) {
        selectedBuddy.value = buddy
        selectedBuddyKey.value = buddy.key
        // Cleared so the dialog opens with no number chosen from an earlier buddy.
        selectedNumber.value = null
        showCallDialog.value = true
    }

    fun setSelectedNumber(number: String) {
        selectedNumber.value = number
    }

    fun hideCallDialog() {
        showCallDialog.value = false
    }

    fun callXmppNumber(buddy: XmppBuddy, number: String) {
        BriaGraph.phoneCtrl.call(number, null, buddy.formattedNames.nameForDisplay, "RoomMembers")
    }

    fun sendMessageTo(buddy: XmppBuddy) {
        // The bundle carries only the buddy's key, not the room id.
        events.tryEmit(ComposeRoomMembersViewModelEvents.OpenChat(Bundle().apply {
            putStringArrayList(ConvPresenter.EXTRA_BUDDY_IDS, arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy)))
        }))
    }

    fun resendInvitation(buddy: XmppBuddy) = invite(listOf(buddy.key.remoteAddress))

    fun remove(key: XmppChatParticipantKey) {
        // Does nothing when no room is loaded; the removal's result is not observed here.
        currentRoom.value?.let { BriaGraph.chatApi.rooms.removeMember(it, key.remoteAddress) }
    }

    /** Invites the buddies chosen on the add-members screen. */
    override fun addSelectedMembers(navigationData: Bundle?) {
        invite(selectedBuddies.map { it.key.remoteAddress })
        // Cleared as soon as the invite starts, without waiting for its outcome.
        clearListOfSelectedBuddies()
    }

    private fun invite(addresses: List<String>) {
        val room = currentRoom.value ?: return
        BriaGraph.chatApi.rooms.invite(room, addresses).subscribeBy({ Log.fail("ComposeRoomMembersViewModel", it) }) {
            // The message is the invited addresses joined with ", ", such as "a@x, b@x".
            events.tryEmit(ComposeRoomMembersViewModelEvents.ShowSnackbar(addresses.joinToString()))
        }
    }

    override fun onCleared() {
        // Invite subscriptions are not kept, so only the room-change subscription needs disposing.
        changes?.dispose()
    }
}
