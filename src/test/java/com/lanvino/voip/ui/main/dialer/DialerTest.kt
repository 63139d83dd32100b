package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.sun.net.httpserver.HttpServer
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DialerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theDialButtonOnHistoryOpensTheDialerWhoseDigitsListMatchingContactsAndATapTakesTheNumber() {
        shadowOf(StartUp.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).apply {
            add(1, "Ann", "Lee", "5551234")
            add(2, "Bob", "Stone", "5559876")
        }
        val main = launchMain()
        compose.onNodeWithText("Dial").performClick()
        val dialer = main.dialer

        dialer.type("266")   // A-N-N on the keypad
        assertTrue(StartUp.runUntil { dialer.rows.isNotEmpty() })
        assertEquals(listOf("Ann Lee\nMobile 5551234"), dialer.rows)
        dialer.binding.dialerSuggestions.getChildAt(0).performClick()
        assertEquals("5551234", dialer.binding.dialerNumber.text.toString())
    }

    @Test
    fun aTelLinkOpensTheDialerWithItsNumber() {
        val main = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234")))
        assertEquals("5551234", main.dialer.binding.dialerNumber.text.toString())
    }

    @Test
    fun withNoRegisteredAccountTheCallIsNotPlacedAndTheNumberStays() {
        val dialer = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234"))).dialer
        dialer.binding.dialerCall.performClick()
        assertEquals("5551234", dialer.binding.dialerNumber.text.toString())
        assertTrue(BriaGraph.phoneCtrl.callListCopy.isEmpty())
        assertEquals(View.GONE, dialer.binding.dialerEmergency.visibility)
    }

    @Test
    fun withTheEmergencyButtonOnItPostsToTheEmergencyUrl() {
        val posts = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/emergency") { posts.add(it.requestMethod); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        try {
            BriaGraph.settings.startTransaction().apply {
                set(ESetting.EmergencyButtonEnabled, true); set(ESetting.EmergencyButtonNumber, "911")
                set(ESetting.EmergencyButtonUrl, "http://127.0.0.1:${server.address.port}/emergency")
                commitUpdates()
            }
            val dialer = openDialer()
            assertEquals(View.VISIBLE, dialer.binding.dialerEmergency.visibility)
            dialer.binding.dialerEmergency.performClick()
            assertEquals("POST", posts.poll(10, TimeUnit.SECONDS))
        } finally {
            server.stop(0)
        }
    }
}
