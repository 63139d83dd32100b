/*
 * Error callback that logs the fixed text "No messages found" and ignores the Throwable's details.
 */
package com.lanvino.voip.ui.main.im.filetransfer.dataprovider

import com.lanvino.common.util.Log

internal object VisibleMessagesNotFoundLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e("InstantMessageDataProvider", "No messages found")
    }
}
