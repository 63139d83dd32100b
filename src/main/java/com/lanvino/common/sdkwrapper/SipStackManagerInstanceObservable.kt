package com.lanvino.common.sdkwrapper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The current SipStackManager: replayed to each new subscriber, then each new one. */
object SipStackManagerInstanceObservable {
    private val subject = BehaviorSubject.create<SipStackManager>().toSerialized()

    @JvmStatic fun notifyNewValue(manager: SipStackManager) = subject.onNext(manager)

    @JvmStatic fun getObservable(): Observable<SipStackManager> = subject
}
