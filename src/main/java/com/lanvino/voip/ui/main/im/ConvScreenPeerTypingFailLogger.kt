/*
 * Handles a failure by logging its Throwable under ConvScreen, then returns.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

internal val ConvScreenPeerTypingFailLogger = { e: Throwable ->
    Log.fail("ConvScreen", e)
}
