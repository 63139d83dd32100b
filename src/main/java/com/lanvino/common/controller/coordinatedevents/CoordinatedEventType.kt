package com.lanvino.common.controller.coordinatedevents

/** Events that more than one part of the app reacts to together. */
enum class CoordinatedEventType { COORDINATED_SUBSCRIPTION_STATE_CHANGED, COLLAB_PIN_REQUIRED }
