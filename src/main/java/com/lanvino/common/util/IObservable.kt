package com.lanvino.common.util

/** Something that observers of type [T] can listen to. */
interface IObservable<T> {
    fun attachObserver(observer: T)

    /** The observer is held weakly: it stops hearing once nothing else holds it. */
    fun attachWeakObserver(observer: T)

    fun detachObserver(observer: T)
}
