/*
 * Error callback that reports any Throwable through Log.fail under the notifier's tag, used for
 * the permission subscription.
 */
package com.lanvino.common.androidcontacts

import com.lanvino.common.util.Log

internal object ChangeNotifierErrorLogger : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        Log.fail(
            "AndroidContactsChangeNotifier",
            t
        )
    }
}
