package com.lanvino.common.kotlin

import com.lanvino.common.util.Log

/** Runs [block]; an exception it throws is logged and not passed on. */
fun catch_(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        Log.fail("catch", e)
    }
}

/** The same as [catch_]. */
fun catch(block: () -> Unit) = catch_(block)

/** `ensure exhaustive when (x) { ... }`: the `when` becomes an expression, so it must cover every case. */
object ensure {
    infix fun exhaustive(value: Any?) = Unit
}
