/*
 * Suspend callback that ignores its Boolean argument and logs the coroutine context it runs in.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log
import kotlin.coroutines.coroutineContext

internal object DialerScreenOnStartCoroutineLogger : suspend (Boolean) -> Unit {
    override suspend fun invoke(@Suppress("UNUSED_PARAMETER") params: Boolean) {
        Log.d("DialerScreen", "coroutine: $coroutineContext")
    }
}
