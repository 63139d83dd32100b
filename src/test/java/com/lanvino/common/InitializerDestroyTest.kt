/*
 * Checks two things about ControllerAndSipStackInitializer.destroy: that it tears down the SIP
 * stack before the SDK, judged by the log lines it leaves, and that settings can still be written
 * afterwards.
 */
package com.lanvino.common

import android.Manifest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ELoggingLevel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.shared.StartUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitializerDestroyTest {
    @Test
    fun destroyStopsTheStackThenTheSdk() {
        // Verbose logging is chosen before the launch, and the steps asserted below are read back
        // from ShadowLog.
        BriaGraph.settings.set(ESetting.LoggingLevel, ELoggingLevel.Verbose)
        shadowOf(StartUp.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        StartUp.launch()
        // runUntil returns false if sdkInit never becomes true, so the test fails here rather than
        // at destroy.
        assertTrue(StartUp.runUntil { ControllerAndSipStackInitializer.sdkInit })
        // Clearing the log drops the start-up lines, so only the lines from destroy are compared.
        ShadowLog.clear()

        ControllerAndSipStackInitializer.destroy()

        val steps = ShadowLog.getLogsForTag("ControllerAndSipStackInitializer").map { it.msg }
        // The list must match exactly, so both order and count matter: the stack comes first, then
        // the SDK.
        assertEquals(listOf("die: Destroying SipStackManager", "die: Destroyed SipStackManager",
            "die: Destroying SDK", "die: Destroyed SDK"), steps)
        assertTrue(ShadowLog.getLogsForTag("SipStackManager").any { it.msg.startsWith("Stopped") })

        // a logging level chosen after the destroy is kept, with no SDK to apply it to
        BriaGraph.settings.set(ESetting.LoggingLevel, ELoggingLevel.Basic)
        assertEquals(ELoggingLevel.Basic, BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java))
    }
}
