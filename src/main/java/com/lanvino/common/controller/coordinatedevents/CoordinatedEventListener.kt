/*
 * Implemented by parts registered with CoordinatedEventAggregator to receive its events.
 */
package com.lanvino.common.controller.coordinatedevents

import android.os.Bundle

/** Hears the coordinated events. */
interface CoordinatedEventListener {
    fun onCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?)
}
