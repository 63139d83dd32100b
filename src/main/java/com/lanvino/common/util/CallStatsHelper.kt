package com.lanvino.common.util

/** Reads the call statistics text: one item a line, "Title: value", or a bare title for a section. */
object CallStatsHelper {
    class CallStatsItem(val title: String, val value: String?)

    @JvmStatic
    fun parseCallStatsItems(callStatsTxt: String): List<CallStatsItem> =
        callStatsTxt.lines().filter { it.isNotBlank() }.map { line ->
            val colon = line.indexOf(':')
            if (colon < 0) CallStatsItem(line, null) else CallStatsItem(line.substring(0, colon), line.substring(colon + 1).trim())
        }
}
