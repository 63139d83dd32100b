/*
 * Tests XMPP buddies in the main UI. Before each test, alice's XMPP and SIP accounts are added and
 * must come up. Each test then puts a buddy and its vCard on XmppServer and opens MainActivity,
 * either on the Messaging list or straight on the buddy display screen through intent extras.
 * Compose content is driven by tap, through semantics nodes, and classic views and dialogs by
 * click, through the view tree. Presence, roster and vCard changes are pushed from the server side
 * and awaited with StartUp.runUntil, and calls are confirmed from PhoneController log lines.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.pb.Xmpproster.PhoneType
import com.counterpath.sdk.pb.Xmpproster.PresenceType
import com.counterpath.sdk.pb.Xmpproster.VCardDetail
import com.counterpath.sdk.pb.Xmpproster.VCardPhone
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.im.ConvScreen
import com.lanvino.voip.ui.shared.ComposeTexts.composeRoot
import com.lanvino.voip.ui.shared.ComposeTexts.texts
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The tests share one start-up, alice's XMPP account and her SIP account; each has its own buddy on the server stand-in.
 * A tall screen keeps every buddy of the Messaging list in view, whatever ran before.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class BuddiesTest {
    @Before
    fun aliceIsRegistered() {
        StartUp.licensed()
        // Accounts are keyed as type, user and domain joined by bars, which is how the two lookups
        // below find them, e.g. "Xmpp|alice|example.org".
        for (type in listOf("Xmpp", "Sip")) BriaGraph.accounts.addOrUpdateAccount(mapOf(EAccountSetting.Type to type,
            EAccountSetting.UserName to "alice", EAccountSetting.Domain to "example.org", EAccountSetting.Enabled to true))
        // Both waits must pass: buddy() needs XMPP operations, and calls placed from the buddy
        // screens need the SIP account registered.
        assertTrue(StartUp.runUntil { BriaGraph.accounts.getAccount("Xmpp|alice|example.org")!!.canPerformXmppOperations() })
        assertTrue(StartUp.runUntil { BriaGraph.accounts.getAccount("Sip|alice|example.org")!!.state == ERegistrationState.Registered })
    }

    /** [jid] joins alice's roster as [name], with a vCard of [numbers] (cell first, then work). */
    private fun buddy(jid: String, name: String, vararg numbers: String) {
        // The first number becomes Cell and the rest Work, so ("5551001", "5551002") gives Cell
        // 5551001 and Work 5551002, shown on screen as Mobile and Work.
        XmppServer.setVCard(jid, VCardDetail("Acme", numbers.mapIndexed { i, n -> VCardPhone(n, if (i == 0) PhoneType.Cell else PhoneType.Work) }, emptyList()))
        XmppServer.setRosterItem(ALICE, jid, name)
        // Returns only once the app has the buddy under its key, so the screens opened next can
        // find it.
        assertTrue(StartUp.runUntil { BriaGraph.xmppBuddies.getBuddyByNewKey(key(jid)) != null })
    }

    private fun key(jid: String) = "Xmpp|$ALICE|$jid"

    private fun main(extras: Bundle) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(StartUp.app, MainActivity::class.java).putExtras(extras)).setup().get()

    /**
     * These tests start the compose screen at 3 to get the Messaging list.
     */
    private fun messaging() = main(Bundle().apply { putInt("composeStartsWithScreen", 3) })

    /**
     * Opens MainActivity straight on the buddy display screen for the key of [jid].
     */
    private fun buddyScreen(jid: String) = main(Bundle().apply {
        putString(MainActivity.EXTRA_SCREEN, "XMPP_BUDDY_DISPLAY")
        putString(XmppBuddyDisplayPresenter.KEY, key(jid))
    })

    /** Taps the clickable compose element that shows [text] in the row of [row]. */
    private fun tap(activity: Activity, row: String, text: String) {
        // Flattens the semantics tree depth first, each node before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // The unmerged tree keeps each clickable element's own text instead of folding it into its
        // parent's, and only clickable nodes are kept.
        val nodes = all(composeRoot(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
            .filter { SemanticsActions.OnClick in it.config }
        fun shows(node: SemanticsNode, value: String) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == value }
        // single fails unless exactly one clickable node shows the row text, and its top edge
        // marks the row.
        val top = nodes.single { shows(it, row) }.boundsInRoot.top
        // The target must show [text] and share that exact top edge, so tap(main, "Bob", "Away")
        // clicks the presence element in Bob's row and not one in another buddy's row.
        nodes.single { shows(it, text) && it.boundsInRoot.top == top }.config[SemanticsActions.OnClick].action!!()
    }

    private fun click(root: View, text: String) {
        // Depth-first search for the first TextView whose whole text equals [text].
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var view = find(root)!!
        // A label is often not clickable itself, so the search climbs to the nearest ancestor that
        // has a click listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /**
     * Used right after a click that opens a dialog; it expects that a dialog exists.
     */
    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The texts of the dialog shown, if one is. */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }.orEmpty()

    private fun called(number: String) = ShadowLog.getLogsForTag("PhoneController").any { "to sip:$number@example.org" in it.msg }

    @Test
    fun aBuddyAddedOnTheServerShowsInTheMessagingRouteWithItsPresenceAndItsScreenShowsItsPresenceAndVCardNumbers() {
        // Presence is set before Bob joins the roster, so the list first shows him Available.
        XmppServer.setPresence("bob@example.org", PresenceType.Available, "")
        buddy("bob@example.org", "Bob", "5551001", "5551002")
        val main = messaging()
        assertTrue(StartUp.runUntil { texts(main.window.decorView).containsAll(listOf("Bob", "Available")) })
        XmppServer.setPresence("bob@example.org", PresenceType.Away, "")
        assertTrue(StartUp.runUntil { "Away" in texts(main.window.decorView) })

        // Tapping the presence in Bob's row opens his screen, which the next wait checks by its
        // vCard fields.
        tap(main, "Bob", "Away")
        assertTrue(StartUp.runUntil { texts(main.window.decorView).containsAll(listOf("Bob", "Acme", "Mobile", "5551001", "Work", "5551002")) })
        XmppServer.setPresence("bob@example.org", PresenceType.Busy, "In a meeting")
        // Busy with a status text shows that text as the toolbar subtitle.
        assertTrue(StartUp.runUntil { main.getToolbar().subtitle == "In a meeting" })
    }

    @Test
    fun imOpensTheConversationWithTheBuddyWhosePeerOpensTheBuddyWhoseNameRenamesItOnTheRoster() {
        buddy("carol@example.org", "Carol")
        val main = buddyScreen("carol@example.org")
        main.findViewById<View>(R.id.view_vcard_send_im_button).performClick()
        assertTrue(StartUp.runUntil { main.newScreenManager.top() is ConvScreen })
        // The conversation is keyed by the same key as the buddy.
        assertTrue(BriaGraph.imData.getConversations().any { it.remoteKey == key("carol@example.org") })

        // From the conversation, the toolbar leads back to the buddy display screen, which is on
        // top at once, without a wait.
        main.getToolbar().performClick()
        assertTrue(main.newScreenManager.top() is XmppBuddyDisplayScreen)
        main.findViewById<View>(R.id.view_vcard_et_display_name).performClick()   // as soon as the screen is there
        assertTrue(StartUp.runUntil { main.newScreenManager.top() is XmppBuddyEditDisplayNameScreen })
        main.findViewById<EditText>(R.id.xmpp_buddy_edit_display_name_input).setText("Carol Cole")
        main.findViewById<View>(R.id.xmpp_buddy_edit_display_name_ok).performClick()
        // Saving the new name must reach the roster on the server, not only the screen.
        assertTrue(StartUp.runUntil { XmppServer.roster(ALICE).any { it.jid == "carol@example.org" && it.name == "Carol Cole" } })
        assertTrue(StartUp.runUntil { main.newScreenManager.top() is XmppBuddyDisplayScreen && "Carol Cole" in texts(main.window.decorView) })
    }

    @Test
    fun aNumberTappedIsCalledOrMessagedAndACallWithTwoNumbersAsksThroughTheChooserAndCallsTheChosenOne() {
        buddy("dave@example.org", "Dave", "5552001", "5552002")
        val screen = buddyScreen("dave@example.org")
        // Tapping a number opens a dialog that offers both a call to it and a message.
        click(screen.window.decorView, "5552001")
        click(dialogRoot(), "Call 5552001")
        assertTrue(StartUp.runUntil { called("5552001") })
        click(screen.window.decorView, "5552002")
        click(dialogRoot(), "Message")
        assertTrue(StartUp.runUntil { screen.newScreenManager.top() is ConvScreen })

        // A fresh MainActivity on the Messaging list, while the buddy screen stays open.
        val main = messaging()
        assertTrue(StartUp.runUntil { "Dave" in texts(main.window.decorView) })
        tap(main, "Dave", "Call")
        assertTrue(StartUp.runUntil { "Call" in dialogTexts() })
        // With two numbers, Call leads to a chooser that lists both of them, and the one clicked
        // is called.
        click(dialogRoot(), "Call")
        assertTrue(StartUp.runUntil { dialogTexts().containsAll(listOf("5552001", "5552002")) })
        click(dialogRoot(), "5552002")
        assertTrue(StartUp.runUntil { called("5552002") })
    }

    @Test
    fun aCallWithoutNumbersIsRefusedAndABuddyWhoseAccountLeavesIsDroppedAndItsScreenCloses() {
        // Frank gets no numbers, so his vCard has an empty phone list.
        buddy("frank@example.org", "Frank")
        val main = messaging()
        assertTrue(StartUp.runUntil { "Frank" in texts(main.window.decorView) })
        tap(main, "Frank", "Call")
        assertTrue(StartUp.runUntil { "Call" in dialogTexts() })
        click(dialogRoot(), "Call")
        // With no number to call, the app shows a toast and places no call.
        assertTrue(StartUp.runUntil { ShadowToast.getTextOfLatestToast() == "The phone number is empty" })

        // Gina is on the roster of zoe, a second XMPP account added only after this, so her key
        // carries zoe's JID.
        XmppServer.setRosterItem("zoe@example.org", "gina@example.org", "Gina")
        BriaGraph.accounts.addOrUpdateAccount(mapOf(EAccountSetting.Type to "Xmpp", EAccountSetting.UserName to "zoe",
            EAccountSetting.Domain to "example.org", EAccountSetting.Enabled to true))
        val gina = "Xmpp|zoe@example.org|gina@example.org"
        assertTrue(StartUp.runUntil { BriaGraph.xmppBuddies.getBuddyByNewKey(gina) != null })
        val screen = main(Bundle().apply {
            putString(MainActivity.EXTRA_SCREEN, "XMPP_BUDDY_DISPLAY")
            putString(XmppBuddyDisplayPresenter.KEY, gina)
        })
        assertTrue(StartUp.runUntil { "Gina" in texts(screen.window.decorView) })
        // Removing zoe's account must drop her buddies and close the screen that shows Gina.
        BriaGraph.accounts.removeAccount(BriaGraph.accounts.getAccount("Xmpp|zoe|example.org")!!)
        assertTrue(StartUp.runUntil { BriaGraph.xmppBuddies.getBuddyByNewKey(gina) == null })
        assertTrue(StartUp.runUntil { screen.isFinishing })
    }

    private companion object {
        /**
         * Alice's JID, the roster owner for every buddy added through buddy().
         */
        const val ALICE = "alice@example.org"
    }
}
