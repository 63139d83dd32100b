/*
 * Logs any throwable it is invoked with under a fixed tag.
 */
package com.lanvino.common.analytics

import com.lanvino.common.util.Log

internal object StartErrorHandler : (Throwable) -> Unit {
    override operator fun invoke(e: Throwable) {
        Log.fail("BackgroundVsForegroundAnalytics", e)
    }
}
