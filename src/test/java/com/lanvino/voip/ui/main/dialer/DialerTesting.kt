package com.lanvino.voip.ui.main.dialer

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.StartUp
import com.lanvino.voip.ui.shared.provisioningUrl
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** Launches the main activity, with [intent] when given. */
fun launchMain(intent: Intent? = null): MainActivity =
    (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

/** The dialer: the screen on top. */
val MainActivity.dialer get() = newScreenManager.top() as DialerScreen<*>

/** Launches the main activity and opens the dialer through the main screen's flow. */
fun openDialer(): DialerScreen<*> = launchMain().apply { newScreenManager.top()!!.flow().goTo(EMainScreenList.DIALER) }.dialer

/** The texts of the suggestion rows shown. */
val DialerScreen<*>.rows get() = binding.dialerSuggestions.children.map { (it as TextView).text.toString() }.toList()

/** Presses the keypad's keys for [digits]. */
fun DialerScreen<*>.type(digits: String) = digits.forEach { key ->
    binding.dialerKeypad.children.first { (it as Button).text == key.toString() }.performClick()
}

/**
 * Starts the app as the launcher does (a later launch, no wizard pages due), licensed by a test purchase, and logs in to a provisioning server
 * on 127.0.0.1 that gives one SIP account, alice@example.com; returns once that account has registered.
 */
fun startRegistered() {
    StartUp.nothingDue()
    val splash = StartUp.launch().get()
    assertTrue(StartUp.runUntil { splash.isFinishing })
    StartUp.licensed()
    logIn()
}

/** Logs in as alice to a provisioning server on 127.0.0.1 that gives her SIP account and [settings]; returns once it is applied and the account registered. */
fun logIn(settings: String = "{}") {
    val server = StartUp.provisioningServer("""{"settings":$settings,"accounts":[{"Type":"Sip","UserName":"alice","Password":"pw","Domain":"example.com","Enabled":true}]}""")
    try {
        BriaGraph.provisioning.logIn("alice", "pw", server.provisioningUrl, true)
        assertTrue(StartUp.runUntil { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn && BriaGraph.accounts.primaryAccount?.state == ERegistrationState.Registered })
    } finally {
        server.stop(0)
    }
}

/** The address the last call placed went to, as the SDK's conversation has it. */
val lastCallAddress get() = BriaGraph.phoneCtrl.callListCopy.lastOrNull()?.let { BriaGraph.phoneCtrl.getConversation(it.callId)?.remoteAddress }
