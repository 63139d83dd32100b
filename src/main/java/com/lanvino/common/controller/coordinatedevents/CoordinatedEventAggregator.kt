/*
 * Hands each sent event to every listener registered when it is sent, in registration order;
 * adding a listener twice keeps one entry.
 */
package com.lanvino.common.controller.coordinatedevents

import android.os.Bundle
import com.lanvino.common.util.Log

/** Gathers coordinated events and hands each to the listeners set. */
class CoordinatedEventAggregator {
    private val listeners = mutableListOf<CoordinatedEventListener>()

    fun sendCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?) {
        Log.d("CoordinatedEvents", "$eventType $eventData")
        // Calls run on a copy taken under the lock, so a listener may register or remove listeners
        // while it is being called.
        synchronized(listeners) { listeners.toList() }.forEach { it.onCoordinatedEvent(eventType, eventData) }
    }

    fun setCoordinatedEventListener(listener: CoordinatedEventListener) =
            synchronized(listeners) { if (listener !in listeners) listeners.add(listener) }

    fun removeCoordinatedEventListener(listener: CoordinatedEventListener) = synchronized(listeners) { listeners.remove(listener) }
}
