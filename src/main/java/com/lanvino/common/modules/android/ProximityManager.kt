package com.lanvino.common.modules.android

import android.hardware.Sensor
import android.hardware.SensorManager

/** The proximity sensor that turns the screen off during calls. */
class ProximityManager(sensorManager: SensorManager?) {
    val hasProximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
}
