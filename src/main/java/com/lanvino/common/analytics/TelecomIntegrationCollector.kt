/*
 * Copies a Boolean flow into the telecom_integration user property: "true" only when the emitted
 * value and the telecom framework setting are both on, otherwise "false".
 */
package com.lanvino.common.analytics

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import kotlinx.coroutines.flow.FlowCollector

internal class TelecomIntegrationCollector(private val settings: Settings) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if(settings.getBool(ESetting.FeatureTelecomFrameworkIntegration).and(value)) {
            FirebaseAnalyticsModule.setUserProperty("telecom_integration", "true")
        } else {
            FirebaseAnalyticsModule.setUserProperty("telecom_integration", "false")
        }
    }
}
