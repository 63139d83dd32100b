package com.lanvino.common.controller.remotedebug

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** Remote debugging: on when the feature is on and a server is set (ESetting.RemoteDebugUrl). */
class RemoteDebugController(private val settings: Settings) {
    val isEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureRemoteDebug) && settings.getStr(ESetting.RemoteDebugUrl).isNotEmpty()
}
