package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Whether READ_PHONE_STATE is granted; replays the last value to new observers. */
object PhoneStatePermissionObservable {
    private val subject = BehaviorSubject.create<Boolean>().toSerialized()

    val observable: Observable<Boolean> = subject

    @JvmStatic
    fun setNewValue(granted: Boolean) = subject.onNext(granted)
}
