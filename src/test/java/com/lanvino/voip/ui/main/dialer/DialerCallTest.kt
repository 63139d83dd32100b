/*
 * Places calls from the dialer with a registered account set up by startRegistered. It covers
 * keypad matching against contacts from a test provider, star codes picked from a dialog,
 * ACTION_CALL intents with tel and sip URIs, and the emergency button, which calls a number and
 * posts to a local HTTP server. Each call is checked through lastCallAddress, where a bare number
 * becomes a SIP URI at example.com.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.StartUp
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Calls from the dialer, placed with a registered account. */
@RunWith(RobolectricTestRunner::class)
class DialerCallTest {
    /**
     * An empty compose rule lets onNodeWithText search activities the test builds itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theDialButtonOnHistoryOpensTheDialerWhoseDigitsListMatchingContactsAndTheChosenOneIsCalled() {
        // Granted first so the dialer may read the contacts the provider below serves.
        shadowOf(StartUp.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).apply {
            add(1, "Ann", "Lee", "5551234")
            add(2, "Bob", "Stone", "5559876")
        }
        startRegistered()
        val main = launchMain()
        compose.onNodeWithText("Dial").performClick()
        val dialer = main.dialer

        dialer.type("266")   // A-N-N on the keypad
        // Bob spells 262 on the keypad, so only Ann's row is listed.
        assertTrue(StartUp.runUntil { dialer.rows == listOf("Ann Lee\nMobile 5551234") })
        // Choosing a suggestion puts the contact's number in the number field.
        dialer.binding.dialerSuggestions.getChildAt(0).performClick()
        assertEquals("5551234", dialer.binding.dialerNumber.text.toString())
        dialer.binding.dialerCall.performClick()
        assertEquals("sip:5551234@example.com", lastCallAddress)
        // The field is cleared once the call is placed.
        assertEquals("", dialer.binding.dialerNumber.text.toString())
    }

    @Test
    fun aStarCodePickedIsDialledOrSentAsTonesInACallAndCallLinksAreCalled() {
        startRegistered()
        val dialer = openDialer()
        fun pick(description: String) {
            dialer.binding.dialerStarCodes.performClick()
            // Lets the star-code dialog show before its list is searched.
            ShadowLooper.idleMainLooper()
            val codes = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.star_codes_linear_layout)
            codes.children.first { (it as? TextView)?.text == description }.performClick()
        }
        pick("Hide your number on the next call")
        // Picked with no call in progress, the code is dialled as a call of its own.
        assertEquals("sip:*67@example.com", lastCallAddress)

        // in a connected call, a code sent as tones reaches the far end and places no call
        val call = BriaGraph.phoneCtrl.getConversation(BriaGraph.phoneCtrl.callListCopy.single().callId)!!
        call.farEndAnswers()
        pick("Transfer the call")
        // The transfer code arrives at the far end as the tones "*2".
        assertEquals("*2", call.farEndDtmf)
        assertEquals(1, BriaGraph.phoneCtrl.callListCopy.size)

        launchMain(Intent(Intent.ACTION_CALL, Uri.parse("tel:5559876")))
        // A tel number is called at the account's domain.
        assertEquals("sip:5559876@example.com", lastCallAddress)
        launchMain(Intent(Intent.ACTION_CALL, Uri.parse("sip:zoe@pbx.test")))
        // A sip URI with its own host is called unchanged.
        assertEquals("sip:zoe@pbx.test", lastCallAddress)
    }

    @Test
    fun theEmergencyButtonCallsTheEmergencyNumberAndPostsToTheEmergencyUrl() {
        val posts = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Records each request's method and answers 200 with no body.
            createContext("/emergency") { posts.add(it.requestMethod); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        try {
            startRegistered()
            BriaGraph.settings.startTransaction().apply {
                set(ESetting.EmergencyButtonEnabled, true); set(ESetting.EmergencyButtonNumber, "911")
                set(ESetting.EmergencyButtonUrl, "http://127.0.0.1:${server.address.port}/emergency")
                commitUpdates()
            }
            val dialer = openDialer()
            assertEquals(View.VISIBLE, dialer.binding.dialerEmergency.visibility)
            dialer.binding.dialerEmergency.performClick()
            assertEquals("sip:911@example.com", lastCallAddress)
            // Waits up to ten seconds for the post; a null result means no request came and fails
            // the check.
            assertEquals("POST", posts.poll(10, TimeUnit.SECONDS))
        } finally {
            // Stopped in finally, so a failure does not leave the server running.
            server.stop(0)
        }
    }
}
