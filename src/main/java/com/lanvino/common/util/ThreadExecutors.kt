/*
 * Gives the app three places to run work. A lazily created single-thread executor runs jobs one at
 * a time in submission order. A handler on its own HandlerThread runs delayed background jobs. A
 * handler on the main looper runs UI work.
 */
package com.lanvino.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import org.threeten.bp.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Background work of the app. */
object ThreadExecutors {
    private val background: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    @JvmStatic fun scheduleWork(work: Runnable) {
        background.execute(work)
    }

    /**
     * The thread is started before its looper is read, because an unstarted HandlerThread has no
     * looper.
     */
    private val handler: Handler by lazy { Handler(HandlerThread("background").apply { start() }.looper) }

    @JvmStatic fun getBackgroundHandler() = handler

    @JvmStatic fun scheduleWorkWithDelay(delay: Duration, work: Runnable) {
        // The delay is converted to whole milliseconds, dropping any finer part.
        handler.postDelayed(work, delay.toMillis())
    }

    private val foreground: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic fun scheduleForegroundWork(work: Runnable, delayMs: Long) {
        foreground.postDelayed(work, delayMs)
    }
}
