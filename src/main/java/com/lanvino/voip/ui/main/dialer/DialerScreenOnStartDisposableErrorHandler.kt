/*
 * Error callback that rethrows a RuntimeException to its caller. Any other throwable, such as an
 * Error or IOException, is logged with Log.fail instead.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log

internal object DialerScreenOnStartDisposableErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        if (throwable is RuntimeException) {
            throw throwable
        } else {
            Log.fail("DialerScreen", throwable)
        }
    }
}
