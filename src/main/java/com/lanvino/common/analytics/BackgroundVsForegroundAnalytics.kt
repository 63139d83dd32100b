package com.lanvino.common.analytics

import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import io.reactivex.disposables.Disposable

/** Sends an analytics event each time the app goes to the background or the foreground. */
class BackgroundVsForegroundAnalytics(private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable) {
    private var disposable: Disposable? = null

    @Synchronized
    fun start() {
        if (disposable != null) return
        disposable = backgroundOrForegroundObservable.observable.skip(1)
            .subscribe { FirebaseAnalyticsModule.send("app_state", "state", it.name) }
    }
}
