package com.lanvino.voip.ui.main.settings

import com.lanvino.voip.composeui.ComposeHolder
import com.lanvino.voip.ui.call.VoiceMailScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.MainScreenUser.composeTexts
import com.lanvino.voip.ui.main.settings.MainScreenUser.settle
import com.lanvino.voip.ui.main.settings.MainScreenUser.tap
import com.lanvino.voip.ui.main.settings.MainScreenUser.top
import com.lanvino.voip.ui.main.settings.about.AboutScreen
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
        assertFalse("About" in composeTexts(main))
        tap(main, "Settings")
        assertFalse("BroadWorks is off", "BroadWorks Anywhere" in composeTexts(main))
        for ((row, screen) in listOf("About" to AboutScreen::class.java, "Voicemail" to VoiceMailScreen::class.java,
                "Preferences" to PreferencesScreen::class.java)) {
            val user = MainScreenUser.open()
            tap(user, "Settings")
            tap(user, row)
            assertEquals(screen, top(user).javaClass)
            user.onBackPressedDispatcher.onBackPressed()
            settle()
            assertTrue(top(user) is ComposeHolder)
        }

        // a screen's flow to SETTINGS (WebViewScreen's restart) shows the Settings route
        top(main).flow().goTo(EMainScreenList.SETTINGS)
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
}
