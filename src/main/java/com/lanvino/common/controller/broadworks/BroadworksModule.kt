package com.lanvino.common.controller.broadworks

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import io.reactivex.schedulers.Schedulers

/** The BroadWorks directory and services; there only while FeatureBroadWorks is on. */
class BroadworksModule(private val settings: Settings) {
    val isBroadworksFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureBroadWorks) && settings.getBool(ESetting.BroadWorksEnabled)

    val bwUserName: String get() = settings.getStr(ESetting.BroadWorksUserName)
    val bwPassword: String get() = settings.getStr(ESetting.BroadWorksPassword)
    /** The XSI server, from the settings. */
    val xsiServer: String get() = settings.getStr(ESetting.BroadWorksXsiUrl)

    /** The BroadWorks Anywhere service as the server last gave or took it; read when the module is created. */
    @Volatile var broadWorksAnywhere: BroadWorksAnywhere? = null

    init {
        if (isBroadworksFullEnabled) Schedulers.io().scheduleDirect {
            broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(bwUserName, bwPassword, xsiServer)
        }
    }
}
