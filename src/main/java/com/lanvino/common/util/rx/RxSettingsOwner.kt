/*
 * Exposes the settings owner as a Flowable that emits the current owner on subscribe and again on
 * each change. It registers with Settings when created, and each onOwnerChanged callback rereads
 * the owner into a BehaviorSubject.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/** The settings owner (provisioning user), now and on every change. */
class RxSettingsOwner(private val settings: Settings) : ISettingsOwnerObserver {
    private val subject = BehaviorSubject.createDefault(settings.owner)

    /**
     * LATEST keeps only the newest pending value for a slow consumer; distinctUntilChanged drops
     * repeats of the same owner.
     */
    val owner: Flowable<String> = subject.toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged()

    init {
        settings.attachWeakOwnerObserver(this)
    }

    override fun onOwnerChanged() = subject.onNext(settings.owner)
}
