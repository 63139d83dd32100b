/*
 * Drives chat rooms end to end. Alice's app creates, joins, lists and reads rooms, while peer
 * accounts made on the SDK's XMPP side join, invite, remove members and post. Helpers find a room
 * in the app's chat repository by its JID, create one with peers already joined, type into Compose
 * fields and reply from notifications. Each step waits with StartUp.runUntil for the rooms, the
 * screens or the peers' recorded events.
 */
package com.lanvino.voip.ui.main.im

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoom
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.handler.XmppRoomHandler
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmpproom.XmppRoomEvents
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.im.chatroom.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.messagingandpresence.UseCaseReplyToChatRoomFromNotification.IntentCreator.Companion.REMOTE_INPUT_KEY
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.ComposeTexts.find
import com.lanvino.voip.ui.shared.ComposeTexts.tap
import com.lanvino.voip.ui.shared.ComposeTexts.texts
import com.lanvino.voip.ui.shared.StartUp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The tests share one start-up and alice's XMPP account; each has its own room and peers on the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    /** A far end on the SDK stand-in: it keeps the invitations, messages and member lists that reach it. */
    private class Peer(jid: String) : XmppRoomHandler {
        /**
         * Throws if the SIP stack manager has not been set up. The handler is added to the peer's
         * room API as the API is fetched, before any room call.
         */
        val account = XmppAccount(ControllerAndSipStackInitializer.mSipStackManager!!.sipPhone, jid).apply { enable() }
        val rooms: XmppApiRoom = XmppApiRoom.get(account).also { it.addHandler(this) }
        val invitations = CopyOnWriteArrayList<String>()
        val received = CopyOnWriteArrayList<String>()
        /**
         * Member lists by room JID, replaced whole on each join or member change; the concurrent
         * collections let the test thread read what the callbacks write.
         */
        val members = ConcurrentHashMap<String, List<String>>()

        override fun onRoomJoined(api: XmppApiRoom, event: XmppRoomEvents.RoomJoinedEvent) { members[event.roomJid] = event.members }
        override fun onMembersChanged(api: XmppApiRoom, event: XmppRoomEvents.MembersChangedEvent) { members[event.roomJid] = event.members }
        override fun onInvitation(api: XmppApiRoom, event: XmppRoomEvents.InvitationEvent) { invitations.add(event.roomJid) }
        override fun onNewMessage(api: XmppApiRoom, event: XmppRoomEvents.RoomMessageEvent) { received.add(event.text) }
        override fun onError(api: XmppApiRoom, event: XmppRoomEvents.RoomErrorEvent) {}
    }

    /** Started once, licensed by a test purchase, with alice's XMPP account registered. */
    @Before
    fun aliceIsRegistered() {
        StartUp.licensed(EBillingItem.IMPSFeature)
        StartUp.xmppAccount("alice")
    }

    /**
     * Returns null until the app's repository has the room, so waits can poll it with ?.
     */
    private fun room(jid: String): ChatRoom? = BriaGraph.imData.chatRepo.getChatRooms().find { it.chatKey.userAtDomain == jid }

    /** Alice creates the room [name] through the chat API; [peers] join it. */
    private fun aliceCreates(name: String, vararg peers: Peer): ChatRoom {
        // Both callbacks are empty, so an error only shows as the wait below timing out.
        BriaGraph.chatApi.createRoom(name).subscribe({}, {})
        val jid = "$name@conference.example.org"
        assertTrue(StartUp.runUntil { room(jid)?.state == ChatRoomState.Joined })
        peers.forEach { it.rooms.joinRoom(jid) }
        // Alice counts as a member too, so two peers make three members.
        assertTrue(StartUp.runUntil { room(jid)!!.members.size == peers.size + 1 })
        return room(jid)!!
    }

    /** [peer] joins alice's roster on the server as [name]. */
    private fun onRoster(peer: String, name: String) {
        // Waits for the buddy under the app's key (Xmpp, alice's JID and the peer's JID), so later
        // screens can show the roster name.
        XmppServer.setRosterItem(ALICE, peer, name)
        assertTrue(StartUp.runUntil { BriaGraph.xmppBuddies.getBuddyByNewKey("Xmpp|$ALICE|$peer") != null })
    }

    private fun main(extras: Bundle) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(StartUp.app, MainActivity::class.java).putExtras(extras)).setup().get()

    private fun mainActivity(extras: Bundle) = main(extras).window.decorView

    /** Types [text] into the compose text field. */
    private fun type(root: View, text: String) {
        // Waits for a node with SetText, the Compose text field, then sets its text directly
        // rather than through key events.
        assertTrue(StartUp.runUntil { find(root) { SemanticsActions.SetText in it.config } != null })
        find(root) { SemanticsActions.SetText in it.config }!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        // A condition that never holds makes runUntil spend its whole 200 limit, letting work
        // triggered by the new text run; the false result is ignored.
        StartUp.runUntil(200) { false }
    }

    private fun send(root: View, text: String) {
        // The send button shows the conversation is up; the text then goes into the input view and
        // is sent with a click.
        assertTrue(StartUp.runUntil { root.findViewById<View>(R.id.conv_send) != null })
        root.findViewById<TextView>(R.id.conv_input).text = text
        root.findViewById<View>(R.id.conv_send).performClick()
    }

    private fun notificationOf(room: ChatRoom): Notification? =
        shadowOf(BriaGraph.notificationManager).allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == room.name }

    /**
     * Fires the one Reply action with [text] as inline reply input under the room reply key.
     */
    private fun reply(notification: Notification, text: String) {
        val action = notification.actions.single { it.title == "Reply" }
        val fillIn = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply { putCharSequence(REMOTE_INPUT_KEY, text) })
        action.actionIntent.send(StartUp.app, 0, fillIn)
    }

    @Test
    fun aliceCreatesARoomWithBobChosenBobIsInvitedAndTheRoomsMessagesReachBothAndItIsListedInMessaging() {
        val bob = Peer("bob@example.org")
        onRoster("bob@example.org", "Bob")
        val root = mainActivity(Bundle().apply { putInt("composeStartsWithScreen", 32) })
        // Picks Bob in the add-members screen and confirms the choice.
        tap(root, "Add members")
        tap(root, "Bob")
        tap(root, "Add")
        assertTrue(StartUp.runUntil { ALICE !in texts(root) })   // the add-members screen, which shows the account, has gone
        // The room is named Team, and the test expects its JID in lower case below.
        type(root, "Team")
        tap(root, "Create room")
        val jid = "team@conference.example.org"
        assertTrue(StartUp.runUntil { jid in bob.invitations })

        bob.rooms.joinRoom(jid)
        // The member list keeps alice first, then bob once he joins.
        assertTrue(StartUp.runUntil { room(jid)!!.members == listOf(ALICE, "bob@example.org") })
        send(root, "hello team")
        assertTrue(StartUp.runUntil { "hello team" in bob.received })
        bob.rooms.sendMessage(jid, "hi alice")
        assertTrue(StartUp.runUntil { "hi alice" in texts(root) })

        // A second main activity on the messaging list shows the room by name with its last
        // message.
        val list = mainActivity(Bundle().apply { putInt("composeStartsWithScreen", 3) })
        assertTrue(StartUp.runUntil { texts(list).containsAll(listOf("Team", "hi alice")) })
    }

    @Test
    fun theRoomsConversationOpensItsMembersRouteWhichListsTheRoomsMembersAndBackShowsTheConversation() {
        onRoster("carol@example.org", "Carol")
        // Carol is on the roster and gus is not, so the member list below shows carol's roster
        // name and gus's bare JID, next to alice's own JID.
        aliceCreates("members", Peer("carol@example.org"), Peer("gus@example.org"))
        val main = main(Bundle().apply { putInt("composeStartsWithScreen", 3) })   // Messaging
        tap(main.window.decorView, "members")
        assertTrue(StartUp.runUntil { main.newScreenManager.top() is ConvScreen })
        main.getToolbar().performClick()   // the room's name, in the toolbar
        assertTrue(StartUp.runUntil { texts(main.window.decorView).containsAll(listOf(ALICE, "Carol", "gus@example.org")) })
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(StartUp.runUntil { main.newScreenManager.top() is ConvScreen })
        // Back returns to the conversation, and the screen stack then holds two screens.
        assertEquals(2, main.newScreenManager.screens.size)
    }

    @Test
    fun aReplyFromTheRoomsNotificationReachesTheRoomAndIsRefusedOnceAliceWasRemoved() {
        val dave = Peer("dave@example.org")
        val room = aliceCreates("notified", dave)
        dave.rooms.sendMessage(room.chatKey.userAtDomain, "anyone?")
        assertTrue(StartUp.runUntil { notificationOf(room) != null })
        // Alice's inline reply from the room's notification reaches dave.
        reply(notificationOf(room)!!, "on my way")
        assertTrue(StartUp.runUntil { "on my way" in dave.received })

        // dave's own room: he removes alice, and her reply is refused
        dave.rooms.createRoom("daves@conference.example.org", "Daves")
        dave.rooms.invite("daves@conference.example.org", ALICE)
        // Alice joins dave's room through the chat API after his invitation.
        BriaGraph.chatApi.joinRoom("daves@conference.example.org").subscribe({}, {})
        assertTrue(StartUp.runUntil { room("daves@conference.example.org")?.state == ChatRoomState.Joined })
        dave.rooms.sendMessage("daves@conference.example.org", "bye")
        val daves = room("daves@conference.example.org")!!
        assertTrue(StartUp.runUntil { notificationOf(daves) != null })
        // The wait reads state on the ChatRoom fetched above, so it relies on that object
        // following the room.
        dave.rooms.removeMember("daves@conference.example.org", ALICE)
        assertTrue(StartUp.runUntil { daves.state == ChatRoomState.NotJoined })
        reply(notificationOf(daves)!!, "wait")
        // Replying to the old notification after the removal gives this toast, and the text never
        // reaches dave.
        assertTrue(StartUp.runUntil { ShadowToast.getTextOfLatestToast() == "Room not available" })
        assertTrue("wait" !in dave.received)
    }

    @Test
    fun joiningARoomThatDoesNotExistOrWithNoAccountConnectedShowsTheReason() {
        val root = mainActivity(Bundle().apply { putInt("composeStartsWithScreen", 3) })
        tap(root, "Join room")   // the Messaging route's entry opens the join-room route
        type(root, "nowhere")
        // The second tap is the join button on the join-room route; the bare name gets the
        // conference domain.
        tap(root, "Join room")
        assertTrue(StartUp.runUntil { "Room nowhere@conference.example.org does not exist" in texts(root) })

        // The app's key for alice's XMPP account: Xmpp, user name and domain.
        val alice = BriaGraph.accounts.getAccount("Xmpp|alice|example.org")!!
        BriaGraph.accounts.disableAllAccounts()
        try {
            // Waits until the account can no longer run XMPP operations before trying to join
            // again.
            assertTrue(StartUp.runUntil { !alice.canPerformXmppOperations() })
            tap(root, "Join room")
            assertTrue(StartUp.runUntil { "No XMPP account is connected" in texts(root) })
        } finally {
            // The accounts come back even if the test fails, since the tests share alice's
            // account.
            BriaGraph.accounts.enableAllAccounts()
        }
    }

    @Test
    fun theJoinedRoomAndItsReadMarkerAreInPrivateStorageAndTheRoomIsJoinedAgainAtTheNextStart() {
        val erin = Peer("erin@example.org")
        val room = aliceCreates("stored", erin)
        erin.rooms.sendMessage("stored@conference.example.org", "read me")
        assertTrue(StartUp.runUntil { BriaGraph.imData.chatRepo.getMessages(room.id).size == 1 })
        // alice reads it in the conversation
        mainActivity(Bundle().apply {
            putString(MainActivity.EXTRA_SCREEN, "CONVERSATION")
            putLong(ConvPresenter.EXTRA_CHAT_ROOM_ID, room.id)
        })
        // The external ID of the message alice has now viewed; the read marker must name it.
        val readId = BriaGraph.imData.chatRepo.getMessages(room.id).single().externalId

        // the server's private storage, as another start of alice's account finds it
        val stored = ConcurrentHashMap<String, String>()
        // A second account under ALICE, with a handler that copies each private storage entry into
        // stored by name.
        val otherStart = XmppAccount(ControllerAndSipStackInitializer.mSipStackManager!!.sipPhone, ALICE).apply { enable() }
        otherStart.addHandler(object : XmppAccountHandler {
            override fun onPrivateStorageDataEvent(account: XmppAccount, event: Xmpp.XmppAccountEvents.XmppPrivateStorageDataEvent) =
                event.xmppStorageData.forEach { stored[it.name] = it.value }
            override fun onAccountStatusChangedEvent(account: XmppAccount, event: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {}
            override fun onError(account: XmppAccount, event: Xmpp.XmppAccountEvents.XmppErrorEvent) {}
            override fun onLicensingError(account: XmppAccount, event: Xmpp.XmppAccountEvents.XmppLicensingErrorEvent) {}
            override fun onXmppEntityTimeEvent(account: XmppAccount, event: Xmpp.XmppAccountEvents.XmppEntityTimeEvent) {}
            override fun onStreamManagementState(account: XmppAccount, event: Xmpp.XmppAccountEvents.XmppStreamManagementStateEvent) {}
        })
        // Each pass asks for the storage again, until the room's entry is JSON whose
        // LAST_VIEWED_ID equals readId; the limit here is raised to 5 000.
        assertTrue(StartUp.runUntil(5_000) {
            otherStart.GetPrivateStorageData()
            stored["stored@conference.example.org"]?.let { JSONObject(it).optString("LAST_VIEWED_ID") } == readId
        })

        // alice's account goes and comes back: the room is joined again from storage
        BriaGraph.accounts.disableAllAccounts()
        assertTrue(StartUp.runUntil { room.state == ChatRoomState.NotJoined })
        BriaGraph.accounts.enableAllAccounts()
        // Re-enabling joins the room again and also restores the accounts for later tests.
        assertTrue(StartUp.runUntil { room.state == ChatRoomState.Joined })
    }

    private companion object {
        /**
         * Alice's JID: the owner of the roster items, the invitee and the member the tests expect.
         */
        const val ALICE = "alice@example.org"
    }
}
