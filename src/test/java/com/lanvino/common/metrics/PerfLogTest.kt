/*
 * Checks PerfLog output through Robolectric's captured log. logR returns its block's value and
 * writes one DEBUG timing line under the PerfLog tag. logWithBudget, given a block over its
 * budget, writes an INFO line under PerfLog plus a "Bug:" line under the work's own tag.
 */
package com.lanvino.common.metrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.threeten.bp.Duration

@RunWith(RobolectricTestRunner::class)
class PerfLogTest {
    private fun perfLogLines() = ShadowLog.getLogsForTag("PerfLog")

    @Test
    fun logRReturnsTheResultAndLogsTheTiming() {
        ShadowLog.clear()
        val result = PerfLog.logR("sum") { 2 + 3 }
        assertEquals(5, result)
        val line = perfLogLines().single()
        // The message is passed as the assertion text, so a failure shows the line that was
        // actually logged.
        assertTrue(line.msg, line.msg.matches(Regex("Work: sum took \\d+ ms")))
        assertEquals(android.util.Log.DEBUG, line.type)
    }

    @Test
    fun slowWorkIsLoggedAtInfoAndOverBudgetAsBug() {
        ShadowLog.clear()
        // Sleeping 150 ms against a 50 ms budget takes the over-budget path. "PT0.05S" is the
        // ISO-8601 text of Duration.ofMillis(50).
        PerfLog.logWithBudget("slow", Duration.ofMillis(50)) { Thread.sleep(150) }
        assertEquals(android.util.Log.INFO, perfLogLines().single().type)
        assertTrue(ShadowLog.getLogsForTag("slow").single().msg.startsWith("Bug: Budget was PT0.05S"))
    }
}
