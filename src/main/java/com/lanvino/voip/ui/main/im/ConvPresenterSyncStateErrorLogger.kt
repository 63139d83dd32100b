/*
 * Logs each throwable it is given through Log.e, tagged ConvPresenter, with a fixed sync-state
 * stream message.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

private val LOG_TAG = "ConvPresenter"

internal object ConvPresenterSyncStateErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e(LOG_TAG, "Error on xmpp sync state stream", error)
    }

}
