/*
 * Callback that writes a fixed debug message under the "Brace13538Fix" tag each time it receives a
 * signal, ignoring the signal itself.
 */
package com.lanvino.common.androidcontacts

import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log

internal object CacheClearedLogger : (GenericSignal) -> Unit {
    override fun invoke(gs: GenericSignal) {
        Log.d(
            "Brace13538Fix",
            "Cleared glide caches."
        )
    }
}
