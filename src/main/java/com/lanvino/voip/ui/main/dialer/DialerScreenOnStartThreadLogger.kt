/*
 * Ignores its Boolean argument and logs the name of the thread that invokes it.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log

internal object DialerScreenOnStartThreadLogger : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") params: Boolean) {
        Log.d("DialerScreen", "thread: ${Thread.currentThread().name}")
    }
}
