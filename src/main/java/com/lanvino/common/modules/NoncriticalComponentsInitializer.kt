/*
 * Starts the components that are not needed at once during launch, on one low-priority daemon
 * thread. The steps touch BriaGraph members in a fixed order. Bare reads only evaluate those graph
 * properties, so any creation they cause happens on this thread. Feature-gated components are read
 * only when their settings are on.
 */
package com.lanvino.common.modules

import android.os.Process
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.controller.settings.ESetting
import com.counterpath.sdk.android.SipPhoneAndroid
import kotlin.concurrent.thread

object NoncriticalComponentsInitializer {

    fun initialize(sipPhoneAndroid: SipPhoneAndroid) {
        // initialize returns at once without waiting, and a daemon thread does not keep the
        // process alive.
        thread(
            start = true,
            isDaemon = true,
            name = TAG
        ) {
            // Lowest priority keeps this background work from competing with other threads for
            // CPU.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)

            // No step is guarded, so an exception in any step ends the thread and skips every
            // later step.
            BriaGraph.imData
            BriaGraph.androidSoundInfo.dumpHWAudioEffectsSupportedByDeviceToLog()

            BriaGraph.proximityManager
            BriaGraph.goodReviewDriver.initialize()
            BriaGraph.cpcCallingSchemesPattern

            BriaGraph.shortcutManager.start()
            BriaGraph.ldapModule
            if (BriaGraph.settings.getBool(ESetting.FeatureBroadWorks)) { BriaGraph.broadWorksModule }
            BriaGraph.smartWatchDetector.start()

            // This is the only step that uses the SIP phone passed to initialize.
            BriaGraph.remoteCallLogStorage.onSipPhoneReady(sipPhoneAndroid)

            BriaGraph.blockSendingOfVideoWhenScreenIsOff.start()
            BriaGraph.logoutWhenCharging.ensureStarted()
            BriaGraph.addGpsSipHeader.ensureStarted()
            BriaGraph.notificationVM.startNotifying()
            BriaGraph.notificationBuddyRequests.trackBuddyRequests()
            BriaGraph.backgroundVsForegroundAnalytics.start()

            // The server controller is evaluated only when the feature setting and its enabled
            // setting are both true.
            if (BriaGraph.settings.getBool(ESetting.FeatureBriaApi) && BriaGraph.settings.getBool(
                    ESetting.BriaApiEnabled)) {
                BriaGraph.briaServerController
            }

            BriaGraph.callControl

            BriaGraph.brace15128Fix.ensureStarted()
            FirebaseEventsExecutor.reportHistoricalProcessExitReasons(BriaGraph.systemServices.activityManager)

            BriaGraph.strettoNotificationService.ensureServiceStarted()
        }
    }

    private const val TAG = "NoncriticalComponentsInitializer"
}
