package com.lanvino.common.metrics

import com.lanvino.common.util.Log
import org.threeten.bp.Duration

object PerfLog {

    /**
     * Starts measuring time until [Trace.stop] is called on the returned Trace.
     */
    fun startTrace(what: String) = Trace(what)

    /**
     * Logs elapsed time for running the block after it finishes executing
     */
    inline fun log(what: String, block: () -> Unit) {
        val trace = startTrace(what)
        // If block throws, stop() is skipped and nothing is logged for this trace.
        block()
        trace.stop()
    }

    /**
     * Logs elapsed time for running the block after it finishes executing.
     * Returns what block returns so is to be used as expression, rather than a statement.
     *
     * Sometimes it's inconvenient to use this due to the design of the code inside block, when it
     * returns early. But there is always [startTrace] to the rescue to use manual start-stop.
     */
    inline fun <R> logR(what: String, block: () -> R): R {
        val trace = startTrace(what)
        val ret = block()
        trace.stop()
        return ret
    }

    /**
     * Like [logR] but also reports a bug when the operation takes longer than [budget].
     */
    inline fun <R> logWithBudget(what: String, budget: Duration, block: () -> R): R {
        val trace = startTrace(what)
        val ret = block()
        trace.stop()
        // durationMillis was just set by stop(), so the 0 fallback is not reached here. Only a
        // duration strictly above the budget is reported.
        if ((trace.durationMillis ?: 0L) > budget.toMillis()) {
            Log.bug(what, "Budget was $budget, operation took ${trace.durationMillis} ms")
        }

        return ret
    }

    class Trace(private val what: String) {
        var durationMillis: Long? = null
            private set

        private val started = System.currentTimeMillis()

        fun stop() {
            durationMillis = System.currentTimeMillis() - started
            val message = "Work: $what took $durationMillis ms"
            when {
                // Over 500 ms logs as a warning, 101 to 500 ms as info, and 100 ms or less at the
                // default level. For example, 300 ms goes to info.
                durationMillis!! > 500 -> Log.wInDebug(TAG, message)
                durationMillis!! > 100 -> Log.iInDebug(TAG, message)
                else                   -> Log.inDebug(TAG, message)
            }
        }

        fun stopAndPrintToLog() {
            // The time is logged twice: once by stop() at its duration-based level, and again here
            // at debug level.
            stop()
            Log.d(TAG, "Work: $what took $durationMillis ms")
        }

        companion object {
            private const val TAG = "PerfLog"
        }
    }
}
