/*
 * Callback that takes no arguments and does nothing when invoked.
 */
package com.lanvino.voip.ui.main.dialer

internal object DialerScreenOnStartNoOp : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
