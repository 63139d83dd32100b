/*
 * Error callback that hands every Throwable to Log.fail with the InstantMessageDataProvider tag.
 */
package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.util.Log

internal object DeleteSelectedMessagesFailLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.fail("InstantMessageDataProvider", error)
    }
}
