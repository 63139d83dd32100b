package com.lanvino.common.modules

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Hands the data of each incoming push message to whoever listens. */
object PushMessageDispatcher {
    private val messages = PublishSubject.create<Bundle>()

    @JvmStatic
    val observable: Observable<Bundle> get() = messages

    @JvmStatic
    fun dispatch(bundle: Bundle) = messages.onNext(bundle)
}
