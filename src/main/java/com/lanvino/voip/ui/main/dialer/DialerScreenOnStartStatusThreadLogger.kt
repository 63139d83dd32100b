/*
 * Logs the given status together with the name of the calling thread under the DialerScreen tag.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log

internal object DialerScreenOnStartStatusThreadLogger : (String) -> Unit {
    override fun invoke(status: String) {
        Log.d("DialerScreen", "updateAccountInfo(), status=$status, thread: ${Thread.currentThread().name}")
    }
}
