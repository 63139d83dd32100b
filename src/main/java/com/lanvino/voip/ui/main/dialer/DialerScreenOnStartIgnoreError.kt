/*
 * Error callback that swallows every throwable, neither logging nor rethrowing it.
 */
package com.lanvino.voip.ui.main.dialer

internal object DialerScreenOnStartIgnoreError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Nothing to do
    }
}
