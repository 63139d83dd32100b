/*
 * Stores each observer as a supplier. Strong observers always return themselves; weak ones return
 * their referent, or null once it has been collected. Attaching, detaching and taking a snapshot
 * share this object's lock, while notification runs outside the lock.
 */
package com.lanvino.common.util

import java.lang.ref.WeakReference

/** Keeps observers and notifies them in turn on the calling thread. */
class SyncObservableDelegate<T : Any> : IObservable<T> {
    private val observers = mutableListOf<() -> T?>()

    override fun attachObserver(observer: T) = attach(observer) { observer }

    override fun attachWeakObserver(observer: T) = WeakReference(observer).let { ref -> attach(observer) { ref.get() } }

    @Synchronized
    override fun detachObserver(observer: T) {
        // Matches by identity, and also drops entries whose weak referent is gone.
        observers.removeAll { it() == null || it() === observer }
    }

    fun notifyObservers(notification: INotificationAction<T>) {
        // Observers are notified from a snapshot taken outside the lock, so they can attach or
        // detach during notification. Collected weak observers are skipped.
        val current = synchronized(this) { observers.mapNotNull { it() } }
        current.forEach { notification.execute(it) }
    }

    @Synchronized
    private fun attach(observer: T, get: () -> T?) {
        // Detaching first means attaching the same observer twice leaves one entry; the lock is
        // reentrant, so this nested call is allowed.
        detachObserver(observer)
        observers.add(get)
    }
}
