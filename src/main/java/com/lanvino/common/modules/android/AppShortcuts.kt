package com.lanvino.common.modules.android

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat
import com.lanvino.common.util.Log

/** The app's launcher shortcuts; started once the app is up. */
class AppShortcuts(private val context: Context) {
    fun start() {
        Log.d(TAG, "Dynamic shortcuts: ${ShortcutManagerCompat.getDynamicShortcuts(context).size}")
    }

    private companion object {
        const val TAG = "AppShortcuts"
    }
}
