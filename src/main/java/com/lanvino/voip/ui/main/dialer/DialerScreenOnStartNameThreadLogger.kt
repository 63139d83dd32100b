/*
 * Logs the given name together with the name of the calling thread under the DialerScreen tag.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log

internal object DialerScreenOnStartNameThreadLogger : (String) -> Unit {
    override fun invoke(name: String) {
        Log.d("DialerScreen", "updateAccountInfo(), name=$name, thread: ${Thread.currentThread().name}")
    }
}
