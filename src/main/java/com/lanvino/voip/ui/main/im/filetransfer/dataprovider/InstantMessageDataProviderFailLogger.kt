/*
 * Error callback that passes a Throwable to Log.fail, tagged InstantMessageDataProvider, returning
 * nothing.
 */
package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.util.Log

internal object InstantMessageDataProviderFailLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.fail("InstantMessageDataProvider", error)
    }
}
