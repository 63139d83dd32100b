package com.lanvino.common.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Background work of the app. */
object ThreadExecutors {
    private val background: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    @JvmStatic fun scheduleWork(work: Runnable) {
        background.execute(work)
    }
}
