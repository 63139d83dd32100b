/*
 * Suspend callback that logs the given status together with the current coroutine context under
 * the DialerScreen tag.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log
import kotlin.coroutines.coroutineContext

internal object DialerScreenOnStartStatusLogger : suspend (String) -> Unit {
    override suspend fun invoke(status: String) {
        Log.d("DialerScreen", "updateAccountInfo(), status=$status, coroutine: $coroutineContext")
    }
}
