/*
 * Checks Permission.fromCode. A known manifest permission maps to its constant. An unknown code
 * falls back to RecordAudio and logs one "Bug:" line under the Permission tag.
 */
package com.lanvino.common.permission

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    @Test
    fun fromCodeFindsThePermissionAndFallsBackToRecordAudioWithABugReport() {
        assertEquals(Permission.Camera, Permission.fromCode(Manifest.permission.CAMERA))
        // The log is cleared after the known lookup, so single() below sees only the line from the
        // fallback.
        ShadowLog.clear()
        assertEquals(Permission.RecordAudio, Permission.fromCode("android.permission.NOPE"))
        assertEquals("Bug: Unexpected code: android.permission.NOPE", ShadowLog.getLogsForTag("Permission").single().msg)
    }
}
