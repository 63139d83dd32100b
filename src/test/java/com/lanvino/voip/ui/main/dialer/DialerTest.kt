package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    private val MainActivity.dialer get() = newScreenManager.top() as DialerScreen<*>
    private val DialerScreen<*>.rows get() = binding.dialerSuggestions.children.map { (it as TextView).text.toString() }.toList()

    private fun DialerScreen<*>.type(digits: String) = digits.forEach { key ->
        binding.dialerKeypad.children.first { (it as Button).text == key.toString() }.performClick()
    }

    @Test
    fun theDialButtonOnHistoryOpensTheDialerWhoseDigitsListMatchingContactsAndATapTakesTheNumber() {
        shadowOf(StartUp.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).apply {
            add(1, "Ann", "Lee", "5551234")
            add(2, "Bob", "Stone", "5559876")
        }
        val main = launch()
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
        val main = launch(Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234")))
        assertEquals("5551234", main.dialer.binding.dialerNumber.text.toString())
    }

    @Test
    fun withNoRegisteredAccountTheCallIsNotPlacedAndTheNumberStays() {
        val dialer = launch(Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234"))).dialer
        dialer.binding.dialerCall.performClick()
        assertEquals("5551234", dialer.binding.dialerNumber.text.toString())
        assertTrue(BriaGraph.phoneCtrl.callListCopy.isEmpty())
        assertEquals(View.GONE, dialer.binding.dialerEmergency.visibility)
    }
}
