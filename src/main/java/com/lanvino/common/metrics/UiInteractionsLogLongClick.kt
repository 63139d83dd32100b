/*
 * Records a long click on a view, finding its screen from the view itself. The element is the
 * supplied name, or UiInteractions.getTextId of the view when the name is null.
 */
package com.lanvino.common.metrics

import android.text.TextUtils
import android.view.View
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log

internal class UiInteractionsLogLongClick(
    private val view: View,
    private val name: String?
) : () -> Unit {
    override fun invoke() {
        val screen = UiInteractions.findScreen(view)
        val screenClass = AbstractActivity.getFocusedActivity()?.newScreenManager?.findScreenByName(screen)?.javaClass?.simpleName
        val element = name ?: UiInteractions.getTextId(view)
        // isEmpty is true for both null and "", so either ends the call with no analytics event
        // and no log line.
        if (TextUtils.isEmpty(element)) return
        if (UiInteractions.inProperLocale) {
            FirebaseEventsExecutor.UiInteraction.logInteraction("Long click", screen, screenClass, element)
        }
        Log.d("UiInteractions", "Long clicked on $screen#$element")
    }
}
