package com.lanvino.common.controller.coordinatedevents

import android.os.Bundle
import com.lanvino.common.util.Log

/** Gathers coordinated events; no part of the app listens to them in this build yet, so they are logged. */
class CoordinatedEventAggregator {
    fun sendCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?) {
        Log.d("CoordinatedEvents", "$eventType $eventData")
    }
}
