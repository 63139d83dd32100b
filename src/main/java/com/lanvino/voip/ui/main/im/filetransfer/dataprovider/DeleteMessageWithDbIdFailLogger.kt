/*
 * Error callback that sends any Throwable to Log.fail under the InstantMessageDataProvider tag.
 */
package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.util.Log

internal object DeleteMessageWithDbIdFailLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.fail("InstantMessageDataProvider", error)
    }
}
