package com.lanvino.common.metrics

import android.content.res.Resources
import android.view.View
import com.lanvino.common.uiframework.activities.AbstractActivity
import java.util.Locale

/** What the UI interaction loggers share. */
object UiInteractions {
    /** Interactions go to analytics only while the app runs in English, so element names compare across users. */
    val inProperLocale: Boolean
        get() = Locale.getDefault().language == Locale.ENGLISH.language

    /** The name of the focused activity's screen that holds [view], or "" when none does. */
    fun findScreen(view: View): String {
        val screens = AbstractActivity.getFocusedActivity()?.newScreenManager?.screens ?: return ""
        var v: View? = view
        while (v != null) {
            screens.firstOrNull { it.binding.root === v }?.let { return it.screenEnum.name }
            v = v.parent as? View
        }
        return ""
    }

    /** The resource name of the view's id, or "" when it has none. */
    fun getTextId(view: View): String =
        if (view.id == View.NO_ID) ""
        else try { view.resources.getResourceEntryName(view.id) } catch (e: Resources.NotFoundException) { "" }
}
