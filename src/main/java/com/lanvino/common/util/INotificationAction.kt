package com.lanvino.common.util

/** What to tell one observer. */
fun interface INotificationAction<T> {
    fun execute(observer: T)
}
