package com.lanvino.common.analytics

import com.lanvino.common.controller.settings.core.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Reports as a user property whether calls go through the Android telecom framework. */
class TrackTelecomFrameworkIntegration(
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val telecomFrameworkUsed: Flow<Boolean>
) {
    private var job: Job? = null

    @Synchronized
    fun ensureStarted() {
        if (job != null) return
        job = scope.launch { telecomFrameworkUsed.collect(TelecomIntegrationCollector(settings)) }
    }
}
