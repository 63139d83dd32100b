/*
 * Shows long toasts from any thread by posting them to a handler on the main looper, which creates
 * and shows each toast.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows toasts from any thread. */
class Toaster(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun toastLongWhenInBackgroundOrForeground(text: String) {
        mainHandler.post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }
}
