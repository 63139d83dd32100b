/*
 * Checks that the first client launch creates the global stats row with equal installation and
 * launch times, and that a later launch changes only the launch time.
 */
package com.lanvino.common.analytics.cp

import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CpAnalyticsTest {
    /** Room refuses the main thread. */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps any exception thrown on the worker thread, and getOrThrow rethrows it
        // on the test thread after join.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun aLaunchIsStoredAndALaterOneKeepsTheInstallationDate() {
        val dao = BriaGraph.cpAnalyticsDatabase.globalStatsDao()
        assertNull(offMain { dao.get(GLOBAL_STATS_ID) })
        offMain { BriaGraph.cpAnalytics.noteClientLaunch() }
        val first = offMain { dao.get(GLOBAL_STATS_ID) }!!
        assertEquals(first.installationDate, first.clientLaunchTime)

        // More than a second passes here, so the second launch time can be strictly later than the
        // first.
        Thread.sleep(1100)
        offMain { BriaGraph.cpAnalytics.noteClientLaunch() }
        val second = offMain { dao.get(GLOBAL_STATS_ID) }!!
        assertEquals(first.installationDate, second.installationDate)
        assertTrue(second.clientLaunchTime > first.clientLaunchTime)
    }
}
