package com.lanvino.common.sdkwrapper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Hands the current SipStackManager to each subscriber, now and whenever a new one is made. */
object SipStackManagerInstanceObservable {
    private val subject = BehaviorSubject.create<SipStackManager>()

    @JvmStatic fun getObservable(): Observable<SipStackManager> = subject.hide()

    @JvmStatic fun notifyNewValue(value: SipStackManager) = subject.onNext(value)
}
