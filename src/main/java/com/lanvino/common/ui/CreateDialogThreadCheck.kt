package com.lanvino.common.ui

import android.os.Looper
import com.lanvino.common.util.Log

/** Dialogs are created on the main thread only. */
object CreateDialogThreadCheck {
    @JvmStatic
    fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) Log.bug("CreateDialogThreadCheck", "Dialog created on ${Thread.currentThread().name}")
    }
}
