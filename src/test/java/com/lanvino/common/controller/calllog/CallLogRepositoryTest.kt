/*
 * Checks the call-log repository from the shared BriaGraph under Robolectric. Three unread calls
 * are stored, two missed and one incoming. The test counts them, marks them all read, then deletes
 * the missed ones by type, so only the incoming call is left.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallLogRepositoryTest {
    /**
     * Builds an unread call with zero duration, stamped with the current time. Its name equals its
     * number, so the entries can be told apart by number alone.
     */
    private fun call(number: String, type: CallType) = CallLogEntity(provisioningUser = "", accountDomain = "example.com",
        number = number, name = number, date = System.currentTimeMillis(), durationSeconds = 0, callType = type, unread = true)

    @Test
    fun storedCallsCountAsUnreadMissedUntilMarkedReadAndDeleteByType() {
        val repo = BriaGraph.callLogRepo
        // The 10-second timeout makes a stalled write fail the test instead of blocking it
        // forever.
        repo.put(mutableListOf(call("100", CallType.MISSED), call("200", CallType.INCOMING), call("300", CallType.MISSED)))
            .timeout(10, TimeUnit.SECONDS).blockingGet()

        assertEquals(3, repo.getCount().blockingFirst())
        // The count is two because only "100" and "300" are MISSED, and all three calls were
        // created unread.
        assertEquals(2, repo.getCountOfUnreadMissedCalls().blockingFirst())
        repo.markAllRead().blockingGet()
        assertEquals(0, repo.getCountOfUnreadMissedCalls().blockingFirst())

        // Deleting by CallType.MISSED removes "100" and "300", so the remaining list holds just
        // the incoming "200".
        repo.delete(CallType.MISSED).blockingGet()
        assertEquals(listOf("200"), repo.getAll().blockingFirst().map { it.number })
    }
}
