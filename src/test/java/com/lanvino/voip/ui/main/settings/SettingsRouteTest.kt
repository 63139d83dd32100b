/*
 * Walks the Settings tab of the main screen and the voicemail page. The first test opens each
 * listed screen, checks its class, and goes back to the Settings list. It also checks that a flow
 * to SETTINGS and a launch with composeStartsWithScreen 5 end on the Settings route. The second
 * test sets mailbox counts before launch, adds two SIP accounts, and polls the voicemail rows
 * until they show those counts and follow a later change.
 */
package com.lanvino.voip.ui.main.settings

import android.widget.TextView
import androidx.core.view.children
import com.counterpath.sdk.SipAccount
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.composeui.ComposeHolder
import com.lanvino.voip.ui.call.VoiceMailScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.MainScreenUser.composeTexts
import com.lanvino.voip.ui.main.settings.MainScreenUser.settle
import com.lanvino.voip.ui.main.settings.MainScreenUser.tap
import com.lanvino.voip.ui.main.settings.MainScreenUser.top
import com.lanvino.voip.ui.main.settings.about.AboutScreen
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRouteTest {
    @Test
    fun theSettingsTabListsAndOpensItsScreensAndSettingsAndStartInt5ShowThem() {
        val main = MainScreenUser.launch()
        // About appears only once the Settings tab is open.
        assertFalse("About" in composeTexts(main))
        tap(main, "Settings")
        // BroadWorks is not enabled in this test, so its row must be absent.
        assertFalse("BroadWorks is off", "BroadWorks Anywhere" in composeTexts(main))
        // back from each screen shows the main screen again, on the tab it was opened from
        for ((row, screen) in listOf("About" to AboutScreen::class.java, "Voicemail" to VoiceMailScreen::class.java,
                "Preferences" to PreferencesScreen::class.java, "About" to AboutScreen::class.java)) {
            // About is listed twice, so a screen is also opened again after returning from it.
            tap(main, row)
            assertEquals(screen, top(main).javaClass)
            main.onBackPressedDispatcher.onBackPressed()
            settle()
            // After back the top screen is the compose holder and the list is shown again.
            assertTrue(top(main) is ComposeHolder)
            assertTrue(composeTexts(main).containsAll(listOf("About", "Voicemail", "Preferences")))
        }

        // a screen's flow to SETTINGS (WebViewScreen's restart) shows the Settings route
        top(main).flow().goTo(EMainScreenList.SETTINGS)
        // Lets the navigation run; the top is then the Settings holder, not a plain compose
        // holder.
        settle()
        assertEquals(SettingsHolder::class.java, top(main).javaClass)
        assertTrue(composeTexts(main).containsAll(listOf("About", "Voicemail", "Preferences")))

        // start int 5 opens the about page; back from it shows Settings and does not open it again
        val about = MainScreenUser.open { putExtra("composeStartsWithScreen", 5) }
        assertEquals(AboutScreen::class.java, top(about).javaClass)
        about.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(top(about) is ComposeHolder)
        assertTrue(composeTexts(about).containsAll(listOf("About", "Voicemail", "Preferences")))
    }

    /** Each voicemail row: account name, new messages, saved messages. */
    private fun voicemailRows(screen: VoiceMailScreen) = screen.binding.voicemailDetailsScreenLlContainer.children.map { row ->
        listOf(R.id.voicemail_details_tvAccountName, R.id.voicemail_details_tvNewMessages, R.id.voicemail_details_tvSavedMessages)
            .joinToString(" ") { row.findViewById<TextView>(it).text }
    }.toList()

    @Test
    fun voicemailShowsEachAccountsCountsFromItsMailboxAndUpdatesThem() {
        // Set before the app starts; the first two numbers are expected as the row's new and saved
        // counts, as in "Work 2 5".
        SipAccount.Mailbox.of("vm1@example.com").set(2, 5, true)
        SipAccount.Mailbox.of("vm2@example.com").set(0, 1, false)
        val main = MainScreenUser.launch()
        StartUp.licensed()
        // Account ids take the form "Sip|user|domain", which is how vm1 is looked up at the end.
        for ((user, name) in listOf("vm1" to "Work", "vm2" to "Home")) BriaGraph.accounts.addOrUpdateAccount(mapOf(EAccountSetting.Type to "Sip",
            EAccountSetting.AccountName to name, EAccountSetting.UserName to user, EAccountSetting.Domain to "example.com", EAccountSetting.Enabled to true,
            EAccountSetting.VMNumber to "*97", EAccountSetting.MwiSubscription to true))
        tap(main, "Settings")
        tap(main, "Voicemail")
        val screen = top(main) as VoiceMailScreen
        // containsAll with polling, since rows appear once the accounts and their mailboxes have
        // been read.
        assertTrue(StartUp.runUntil { voicemailRows(screen).containsAll(listOf("Work 2 5", "Home 0 1")) })

        // Changed while the screen is open; the rows must follow without reopening it.
        SipAccount.Mailbox.of("vm1@example.com").set(3, 4, true)
        assertTrue(StartUp.runUntil { voicemailRows(screen).containsAll(listOf("Work 3 4", "Home 0 1")) })
        // The account's waiting-message setting reads as the app's "yes" string after the update.
        assertEquals(main.getString(R.string.tYes), BriaGraph.accounts.getAccount("Sip|vm1|example.com")!!.getStr(EAccountSetting.MwiWaitingMsg))
    }
}
