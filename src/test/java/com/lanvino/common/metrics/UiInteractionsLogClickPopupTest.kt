/*
 * Checks that UiInteractionsLogClickPopup, called as a function, logs one line that names the
 * clicked popup item by its resource entry name.
 */
package com.lanvino.common.metrics

import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UiInteractionsLogClickPopupTest {
    @Test
    fun aClickedPopupItemIsLoggedByItsEntryName() {
        val popup = PopupMenu(StartUp.app, View(StartUp.app))
        val item = popup.menu.add(0, R.id.call_screen_end, 0, "End")
        ShadowLog.clear()
        UiInteractionsLogClickPopup(popup, item)()
        // The logged name comes from the id R.id.call_screen_end, not from the item's title "End".
        assertEquals("Clicked on #call_screen_end", ShadowLog.getLogsForTag("UiInteractions").single().msg)
    }
}
