/*
 * Subscribes to contact changes and, for each change, deletes the image cache directory on an I/O
 * thread. It then logs either the result or the error.
 */
package com.lanvino.common.androidcontacts

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/** Clears the cached contact images whenever the Android contacts change. */
class Brace13538Fix(private val changeNotifier: AndroidContactsChangeNotifier, private val imageCache: File) {
    private var disposable: Disposable? = null

    @Synchronized
    fun ensureStarted() {
        // Repeated calls keep the first subscription, so only one deletion stream runs.
        if (disposable != null) return
        disposable = changeNotifier.flowable
            .observeOn(Schedulers.io())
            .map { imageCache.deleteRecursively(); it }
            .subscribe(CacheClearedLogger, GlideFixErrorLogger)
    }
}
