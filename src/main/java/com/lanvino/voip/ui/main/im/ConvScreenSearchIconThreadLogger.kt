/*
 * Debug-logs a possibly null search icon visibility with the current thread name.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

internal val ConvScreenSearchIconThreadLogger = { isVisible: Boolean? ->
    Log.d("ConvScreen", "isSearchIconVisible: $isVisible, thread: ${Thread.currentThread().name}")
}
