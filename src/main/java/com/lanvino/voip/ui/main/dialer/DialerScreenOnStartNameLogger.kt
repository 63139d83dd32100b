/*
 * Suspend callback that logs the given name together with the current coroutine context under the
 * DialerScreen tag.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log
import kotlin.coroutines.coroutineContext

internal object DialerScreenOnStartNameLogger : suspend (String) -> Unit {
    override suspend fun invoke(name: String) {
        Log.d("DialerScreen", "updateAccountInfo(), name=$name, coroutine: $coroutineContext")
    }
}
