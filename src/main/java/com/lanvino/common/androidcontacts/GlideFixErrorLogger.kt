/*
 * Error callback that reports any Throwable through Log.fail under the "Brace13538Fix" tag.
 */
package com.lanvino.common.androidcontacts

import com.lanvino.common.util.Log

internal object GlideFixErrorLogger : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        Log.fail(
            "Brace13538Fix",
            t
        )
    }
}
