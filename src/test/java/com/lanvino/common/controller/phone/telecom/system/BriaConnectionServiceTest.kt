/*
 * Binds the telecom connection service under Robolectric before anything else of the app has run.
 * It checks that the service starts ControllersService within five seconds, and that an outgoing
 * call it can't serve comes back disconnected.
 */
package com.lanvino.common.controller.phone.telecom.system

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.PhoneAccountHandle
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BriaConnectionServiceTest {
    /** Telecom binds the service before the app runs (a PhoneAccount kept from when the integration was on). */
    @Test
    fun boundBeforeTheAppItStartsTheAppsServiceAtOnceAndACallItCannotServeFails() {
        val bound = System.currentTimeMillis()
        val service = Robolectric.setupService(BriaConnectionService::class.java)
        // This is a wall-clock bound: setting up the service must not block for long while the app
        // starts.
        assertTrue(System.currentTimeMillis() - bound < 5_000)
        // nextStartedService is the first start request the shadow application recorded, and it
        // must name ControllersService.
        assertEquals(ControllersService::class.java.name, shadowOf(StartUp.app).nextStartedService.component!!.className)

        // The handle id follows the Type|user|domain form used for account identifiers elsewhere.
        // No account with that identifier is set up in this test, which is why the call must fail.
        val handle = PhoneAccountHandle(ComponentName(StartUp.app, BriaConnectionService::class.java), "Sip|alice|example.com")
        val call = service.onCreateOutgoingConnection(handle, ConnectionRequest(handle, Uri.fromParts("tel", "600", null), Bundle()))
        assertEquals(Connection.STATE_DISCONNECTED, call.state)
    }
}
