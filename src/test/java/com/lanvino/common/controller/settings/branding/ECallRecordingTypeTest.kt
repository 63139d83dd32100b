/*
 * Checks valueOfIgnoreCase. Names in any mix of letter case map to their constants, while null, an
 * empty string and an unknown name each throw IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding

import org.junit.Assert.assertEquals
import org.junit.Test

class ECallRecordingTypeTest {
    @Test
    fun parsesAnyCaseAndRejectsUnknownOrNull() {
        assertEquals(ECallRecordingType.Streams, ECallRecordingType.valueOfIgnoreCase("sTrEaMs"))
        assertEquals(ECallRecordingType.Off, ECallRecordingType.valueOfIgnoreCase("OFF"))
        for (bad in listOf(null, "", "recording")) {
            try {
                ECallRecordingType.valueOfIgnoreCase(bad)
                // AssertionError is not an IllegalArgumentException, so it passes through the
                // catch below and fails the test if a bad value is accepted.
                throw AssertionError("accepted $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}
