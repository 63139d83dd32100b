package com.lanvino.common.controller.broadworks

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** The BroadWorks directory and services; there only while FeatureBroadWorks is on. */
class BroadworksModule(private val settings: Settings) {
    val isBroadworksFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureBroadWorks) && settings.getBool(ESetting.BroadWorksEnabled)
}
