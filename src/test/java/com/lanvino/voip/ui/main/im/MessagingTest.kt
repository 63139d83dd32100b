/*
 * Drives the messaging screens, notifications and push service end to end against peer accounts
 * made on the SDK's XMPP side. Each test makes its own Peer, whose handler records what reaches
 * it, and waits with StartUp.runUntil for the app or the peer to reach the expected state.
 * Notification actions are fired through their PendingIntents with RemoteInput results, and the
 * push tests call PushMessagingService directly.
 */
package com.lanvino.voip.ui.main.im

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification.IntentCreator.Companion.REMOTE_INPUT_KEY
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.push.fcm.PushMessagingService
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.ComposeTexts.composeRoot
import com.lanvino.voip.ui.shared.ComposeTexts.tap
import com.lanvino.voip.ui.shared.ComposeTexts.texts
import com.lanvino.voip.ui.shared.StartUp
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The tests share one start-up and alice's XMPP account; each has its own peer on the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /** A far end on the SDK stand-in: a chat with alice; it keeps what reaches it. */
    private class Peer(jid: String) : XmppChatHandler {
        /**
         * Throws if the SIP stack manager has not been set up; the account is enabled at once so
         * it can chat.
         */
        val account = XmppAccount(ControllerAndSipStackInitializer.mSipStackManager!!.sipPhone, jid).apply { enable() }
        /**
         * Keyed by message text so tests can check that a text arrived; a repeated text replaces
         * the earlier event. The concurrent collections and the volatile flag let the test thread
         * read what the callbacks write.
         */
        val received: MutableMap<String, XmppChatEvents.NewMessageEvent> = ConcurrentHashMap()
        val read = CopyOnWriteArrayList<String>()
        /**
         * Composing states in the order they are reported; the tests expect 2 while alice has text
         * typed and 1 once she has sent it.
         */
        val composing = CopyOnWriteArrayList<Int>()
        @Volatile var ended = false
        val chat: XmppChat

        /**
         * The handler is added before the chat is created and started, so it is in place for the
         * chat's first events; the chat invites ALICE.
         */
        init {
            XmppApiChat.get(account).addHandler(this)
            chat = XmppApiChat.get(account).newChat().apply { addParticipant(ALICE); start() }
        }

        /**
         * Accepts every chat offered to the peer, such as the one alice starts from the roster.
         */
        override fun onNewChat(chat: XmppChat, event: XmppChatEvents.NewChatEvent) = chat.accept()
        override fun onChatEnded(chat: XmppChat, event: XmppChatEvents.ChatEndedEvent) { ended = true }
        override fun onNewMessage(chat: XmppChat, event: XmppChatEvents.NewMessageEvent) { received[event.messageContent] = event }
        override fun onIsComposingMessage(chat: XmppChat, event: XmppChatEvents.IsComposingMessageEvent) { composing.add(event.state) }
        override fun onSendMessageSuccess(chat: XmppChat, event: XmppChatEvents.SendMessageSuccessEvent) {}
        override fun onSendMessageFailure(chat: XmppChat, event: XmppChatEvents.SendMessageFailureEvent) {}
        override fun onMessageDelivered(chat: XmppChat, event: XmppChatEvents.MessageDeliveredEvent) {}
        override fun onMessageDeliveryError(chat: XmppChat, event: XmppChatEvents.MessageDeliveryErrorEvent) {}
        override fun onMessageDisplayed(chat: XmppChat, event: XmppChatEvents.MessageDisplayedEvent) {}
        override fun onMessageRead(chat: XmppChat, event: XmppChatEvents.MessageReadEvent) { read.add(event.messageId) }
        override fun onNotifyMessageDeliveredSuccess(chat: XmppChat, event: XmppChatEvents.NotifyMessageDeliveredSuccessEvent) {}
        override fun onNotifyMessageDisplayedSuccess(chat: XmppChat, event: XmppChatEvents.NotifyMessageDisplayedSuccessEvent) {}
        override fun onValidateChatHandleResult(chat: XmppChat, event: XmppChatEvents.ValidateChatHandleResultEvent) {}
        override fun onError(chat: XmppChat, event: XmppChatEvents.ErrorEvent) {}
    }

    /** Started once, licensed by a test purchase, with alice's XMPP account registered. */
    @Before
    fun aliceIsRegistered() {
        // IM needs the IMPSFeature purchase. Read receipts are switched on because the
        // conversation test expects alice to send read notices.
        StartUp.licensed(EBillingItem.IMPSFeature)
        BriaGraph.settings.set(ESetting.FeatureReadReceipts, true)
        BriaGraph.settings.set(ESetting.ImPresence, true)
        StartUp.xmppAccount("alice")
    }

    /**
     * Conversation remote keys end with "|" and the peer's JID; single throws unless exactly one
     * conversation matches.
     */
    private fun conversationWith(peer: String) = BriaGraph.imData.getConversations().single { it.remoteKey.endsWith("|$peer") }.id!!

    /**
     * Matched by title, which is the peer's JID; the result is null once the notification is
     * cancelled, which is what the tests wait for.
     */
    private fun notificationFrom(peer: String): Notification? =
        shadowOf(BriaGraph.notificationManager).allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == peer }

    /**
     * Fires the one action titled [title]. With [text], the fill-in intent carries it as inline
     * reply input under REMOTE_INPUT_KEY; without text, the intent goes out empty, as for Dismiss.
     */
    private fun act(notification: Notification, title: String, text: String? = null) {
        val action = notification.actions.single { it.title == title }
        val fillIn = Intent()
        if (text != null) RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply { putCharSequence(REMOTE_INPUT_KEY, text) })
        action.actionIntent.send(StartUp.app, 0, fillIn)
    }

    /**
     * Waits for the app to know the conversation before sending, then waits until both messages
     * count as unread, so each test starts with two unread.
     */
    private fun peerSendsTwo(jid: String): Peer = Peer(jid).apply {
        assertTrue(StartUp.runUntil { BriaGraph.imData.getConversations().any { it.remoteKey.endsWith("|$jid") } })
        chat.sendMessage("hello")
        chat.sendMessage("are you there?")
        assertTrue(StartUp.runUntil { BriaGraph.imData.getUnreadMessagesForConversation(conversationWith(jid)).size == 2 })
    }

    private fun mainActivity(extras: Bundle) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(StartUp.app, MainActivity::class.java).putExtras(extras)).setup().get()

    @Test
    fun twoMessagesAreListedWithTwoUnreadAndNotifiedAndAReplyFromTheNotificationReachesThePeerAndRemovesIt() {
        val bob = peerSendsTwo("bob@example.org")
        val main = mainActivity(Bundle().apply { putInt("composeStartsWithScreen", 3) })
        // The list row shows the peer, the last message and the unread count 2.
        assertTrue(StartUp.runUntil { texts(main.window.decorView).containsAll(listOf("bob@example.org", "are you there?", "2")) })

        assertTrue(StartUp.runUntil { notificationFrom("bob@example.org") != null })
        act(notificationFrom("bob@example.org")!!, "Reply", "hi bob")
        assertTrue(StartUp.runUntil { "hi bob" in bob.received && notificationFrom("bob@example.org") == null })

        // the list opens the conversation
        tap(main.window.decorView, "bob@example.org")
        // The first message's text carries the sender's JID on the line above it; the second has
        // only its text.
        assertTrue(StartUp.runUntil { texts(main.window.decorView).containsAll(listOf("bob@example.org\nhello", "are you there?")) })
    }

    @Test
    fun theConversationListsTheMessagesMarksThemReadSendsTypingAndShowsThePeersTypingAndReadStateAndLeavingEndsIt() {
        val carol = peerSendsTwo("carol@example.org")
        val main = mainActivity(Bundle().apply {
            putString(MainActivity.EXTRA_SCREEN, "CONVERSATION")
            putLong(ConvPresenter.EXTRA_CONVERSATION_ID, conversationWith("carol@example.org"))
        })
        val root = main.window.decorView
        assertTrue(StartUp.runUntil { texts(root).containsAll(listOf("carol@example.org\nhello", "are you there?")) })
        assertTrue(StartUp.runUntil { carol.read.size == 2 })   // the read receipts
        assertEquals(0, BriaGraph.imData.getUnreadMessagesForConversation(conversationWith("carol@example.org")).size)

        val input = root.findViewById<TextView>(R.id.conv_input)
        // Setting text without sending makes alice report state 2 to carol.
        input.text = "yes"
        assertTrue(StartUp.runUntil { carol.composing.lastOrNull() == 2 })
        root.findViewById<View>(R.id.conv_send).performClick()
        // After sending, the text reaches carol and the last reported state is 1.
        assertTrue(StartUp.runUntil { "yes" in carol.received && carol.composing.last() == 1 })

        // Carol reports composing, and the typing view appears in alice's conversation.
        carol.chat.setComposingMessage(15, 15)
        assertTrue(StartUp.runUntil { root.findViewById<View>(R.id.conv_typing).visibility == View.VISIBLE })
        // The event stored for "yes" supplies the IDs for carol's read notice, which alice's
        // conversation then shows as "Read".
        carol.received.getValue("yes").let { carol.chat.notifyMessageRead2(it.threadId, it.messageId) }
        assertTrue(StartUp.runUntil { "yes\nRead" in texts(root) })

        // Leaving the conversation ends the chat at carol's end.
        main.onBackPressed()
        assertTrue(StartUp.runUntil { carol.ended })
    }

    @Test
    fun aBlankReplyIsRefusedWithTheToastAndDismissRemovesTheNotification() {
        peerSendsTwo("dave@example.org")
        assertTrue(StartUp.runUntil { notificationFrom("dave@example.org") != null })
        // A whitespace-only reply counts as empty: a toast appears instead of a send, and the
        // notification still goes.
        act(notificationFrom("dave@example.org")!!, "Reply", "   ")
        assertTrue(StartUp.runUntil { ShadowToast.getTextOfLatestToast() == "Cannot send an empty message" })
        assertTrue(StartUp.runUntil { notificationFrom("dave@example.org") == null })

        // A new peer sends one message so that a fresh notification exists for Dismiss.
        Peer("erin@example.org").chat.sendMessage("still there?")
        assertTrue(StartUp.runUntil { notificationFrom("erin@example.org") != null })
        act(notificationFrom("erin@example.org")!!, "Dismiss")
        assertTrue(StartUp.runUntil { notificationFrom("erin@example.org") == null })
    }

    @Test
    fun aRosterBuddyStartsAConversationFromTheMessagingList() {
        val frank = Peer("frank@example.org")
        // The roster item gives frank the name Frank. The app's buddy key joins Xmpp, alice's JID
        // and his JID.
        XmppServer.setRosterItem(ALICE, "frank@example.org", "Frank")
        assertTrue(StartUp.runUntil { BriaGraph.xmppBuddies.getBuddyByNewKey("Xmpp|$ALICE|frank@example.org") != null })
        val main = mainActivity(Bundle().apply { putInt("composeStartsWithScreen", 3) })
        assertTrue(StartUp.runUntil { "frank@example.org" in texts(main.window.decorView) })
        // the buddies follow the conversations
        fun scrollable(node: SemanticsNode): SemanticsNode? =
            node.takeIf { SemanticsActions.ScrollBy in it.config } ?: node.children.firstNotNullOfOrNull(::scrollable)
        // Searching depth-first, the first node that takes ScrollBy gets a 10 000 px downward
        // scroll, enough to bring Frank's row into view. A tree with no scrollable node fails on
        // !!.
        scrollable(composeRoot(main.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)!!.config[SemanticsActions.ScrollBy].action!!(0f, 10_000f)
        assertTrue(StartUp.runUntil { "Frank" in texts(main.window.decorView) })
        tap(main.window.decorView, "Frank")
        val root = main.window.decorView
        assertTrue(StartUp.runUntil { root.findViewById<View>(R.id.conv_send) != null })
        root.findViewById<TextView>(R.id.conv_input).text = "hi frank"
        root.findViewById<View>(R.id.conv_send).performClick()
        // Frank's handler accepted the chat alice started, so the message reaches him.
        assertTrue(StartUp.runUntil { "hi frank" in frank.received })
    }

    @Test
    fun aPushWithAnSnsProvCommandRefreshesProvisioningAndOneFromAnotherSenderIsIgnored() {
        val posted = CopyOnWriteArrayList<String>()
        // Port 0 picks a free loopback port. Each request body sent to /prov is kept, so the test
        // can count provisioning requests.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/prov") { exchange ->
                posted.add(exchange.requestBody.readBytes().decodeToString())
                exchange.sendResponseHeaders(401, -1)   // refused: no account changes
                exchange.close()
            }
            start()
        }
        // The sender of the second push matches this; the first push's "666" does not.
        BriaGraph.settings.set(ESetting.PushGcmProjectId, "4711")
        val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
        // Builds a data push carrying a PROV event with the refresh command, sent from [from].
        fun push(from: String) = service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", from)
            putString("content-available", "1")
            putString("eventType", "PROV")
            putString("eventData", """{"cmd":"refresh"}""")
        }))
        try {
            BriaGraph.provisioning.logIn("alice", "pw", "http://127.0.0.1:${server.address.port}/prov", true)
            assertTrue(StartUp.runUntil { posted.size == 1 })
            push("666")   // not the project's sender: ignored
            // An ignored push gives nothing to wait for, so the test sleeps a fixed 300 ms before
            // checking that no second request came.
            Thread.sleep(300)
            assertEquals(1, posted.size)
            push("4711")
            // From the matching sender, the refresh posts to the provisioning server again.
            assertTrue(StartUp.runUntil { posted.size == 2 })
        } finally {
            // Stops the server even when an assertion fails, so no listener outlives the test.
            server.stop(0)
        }
    }

    @Test
    fun aNewPushTokenRegistersTheXmppPushChannel() {
        // With push on and no token yet, grace's account reports the empty-token error.
        val grace = StartUp.xmppAccount("grace", usePush = true)
        assertTrue(StartUp.runUntil { grace.allErrors.any { it.text == "Push token is null or empty" } })

        // A new token registers grace's push channel and is saved as the GcmRegistrationId
        // setting.
        Robolectric.buildService(PushMessagingService::class.java).create().get().onNewToken("token-1")
        assertTrue(StartUp.runUntil { grace.isPushRegistered })
        assertEquals("token-1", BriaGraph.settings.getStr(ESetting.GcmRegistrationId))
    }

    private companion object {
        /**
         * Alice's JID: the participant each peer's chat invites and the owner of the roster items.
         */
        const val ALICE = "alice@example.org"
    }
}
