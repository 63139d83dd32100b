package com.lanvino.common.util

/** The stop button offered while the screen is recorded. */
class ScreenRecorderUI {
    @Volatile var isStopButtonShown = false
        private set

    fun hideStopButton() {
        isStopButtonShown = false
    }
}
