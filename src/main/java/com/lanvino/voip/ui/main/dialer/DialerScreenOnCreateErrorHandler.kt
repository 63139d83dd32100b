/*
 * Error callback that reports any throwable through Log.fail under the DialerScreen tag, then
 * returns normally.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.Log

internal object DialerScreenOnCreateErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.fail("DialerScreen", throwable)
    }
}
