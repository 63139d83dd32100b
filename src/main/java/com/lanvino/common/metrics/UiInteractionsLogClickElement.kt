/*
 * Records a click on an element of a named screen by sending a "Click" analytics interaction with
 * the screen's class name and writing a debug line.
 */
package com.lanvino.common.metrics

import android.text.TextUtils
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log

internal class UiInteractionsLogClickElement(
    private val screenName: String,
    private val element: String
) : () -> Unit {
    override fun invoke() {
        // This is null when no activity is focused or no screen matches screenName, and the
        // interaction is then sent with a null class.
        val screenClass = AbstractActivity.getFocusedActivity()?.newScreenManager?.findScreenByName(screenName)?.javaClass?.simpleName
        if (TextUtils.isEmpty(element)) return
        if (UiInteractions.inProperLocale) {
            FirebaseEventsExecutor.UiInteraction.logInteraction("Click", screenName, screenClass, element)
        }
        Log.d("UiInteractions", "Clicked on $screenName#$element")
    }
}
