/*
 * Records a click on a menu item under the fixed screen name "MENU", using the item's resource
 * entry name as the element.
 */
package com.lanvino.common.metrics

import android.view.MenuItem
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

internal class UiInteractionsLogClickMenu(
    private val item: MenuItem
) : () -> Unit {
    override fun invoke() {
        // If the item id has no resource entry, getResourceEntryName throws and the click is
        // dropped without any log line.
        val element = try {
            BriaGraph.application.resources.getResourceEntryName(item.itemId)
        } catch (e: Exception) {
            return
        }
        if (UiInteractions.inProperLocale) {
            FirebaseEventsExecutor.UiInteraction.logInteraction("Click", "MENU", "MENU", element)
        }
        Log.d("UiInteractions", "Clicked on MENU#$element")
    }
}
