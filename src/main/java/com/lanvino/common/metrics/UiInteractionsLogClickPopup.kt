/*
 * Records a click on a popup menu item and finds the screen from the popup's anchor view instead
 * of using a fixed name. The anchor is read by reflection. The screen name, the screen's class and
 * the item's resource entry name then go into a "Click" interaction and a debug line.
 */
package com.lanvino.common.metrics

import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log

internal class UiInteractionsLogClickPopup(
    private val popupMenu: PopupMenu,
    private val item: MenuItem
) : () -> Unit {
    override fun invoke() {
        // PopupMenu keeps its anchor view in a private field
        val field = popupMenu.javaClass.getDeclaredField("mAnchor")
        // Access checks must be turned off before get can read the private field.
        field.isAccessible = true
        val view = field.get(popupMenu) as View
        // The screen comes from the anchor view, so a popup is credited to the screen that shows
        // its anchor.
        val screen = UiInteractions.findScreen(view)
        val screenClass = AbstractActivity.getFocusedActivity()?.newScreenManager?.findScreenByName(screen)?.javaClass?.simpleName
        // Items without a resource entry name are skipped; the entry name is the element logged.
        val element = try {
            BriaGraph.application.resources.getResourceEntryName(item.itemId)
        } catch (e: Exception) {
            return
        }
        if (UiInteractions.inProperLocale) {
            FirebaseEventsExecutor.UiInteraction.logInteraction("Click", screen, screenClass, element)
        }
        Log.d("UiInteractions", "Clicked on $screen#$element")
    }
}
