package com.lanvino.common.uiframework

import android.content.Intent

object IntentResolver {
    /** An intent that can be started after the splash: it names an action or a component. */
    @JvmStatic
    fun isValidIntent(intent: Intent) = intent.action != null || intent.component != null
}
