/*
 * Hands each throwable it is invoked with to Log.fail, using the ConvPresenter log tag.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

private val LOG_TAG = "ConvPresenter"

internal object ConvPresenterMessagesChangedFailLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.fail(LOG_TAG, throwable)
    }
}
