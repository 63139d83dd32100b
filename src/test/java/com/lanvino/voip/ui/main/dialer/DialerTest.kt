/*
 * Opens the main activity from a tel: view intent and checks the dialer screen it shows, before
 * and after the call button is pressed.
 */
package com.lanvino.voip.ui.main.dialer

import android.content.Intent
import android.net.Uri
import android.view.View
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dialer without an account. */
@RunWith(RobolectricTestRunner::class)
class DialerTest {
    @Test
    fun aTelLinkOpensTheDialerWithItsNumberAndWithNoRegisteredAccountTheCallIsNotPlacedAndTheNumberStays() {
        val dialer = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234"))).dialer
        assertEquals("5551234", dialer.binding.dialerNumber.text.toString())
        dialer.binding.dialerCall.performClick()
        assertEquals("5551234", dialer.binding.dialerNumber.text.toString())
        // The call button placed nothing: the phone controller's call list is still empty.
        assertTrue(BriaGraph.phoneCtrl.callListCopy.isEmpty())
        assertEquals(View.GONE, dialer.binding.dialerEmergency.visibility)
    }
}
