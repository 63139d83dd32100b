package com.lanvino.common.util.t9

/** Matches keypad input against names (by the letters on each key) and numbers. */
class SmartDialNameMatcher(val query: String) {
    /** The ranges the latest name match covered. */
    var matchPositions: List<MatchPosition> = emptyList()
        private set

    private fun keyOf(c: Char): Char = when (c.lowercaseChar()) {
        in "abc" -> '2'; in "def" -> '3'; in "ghi" -> '4'; in "jkl" -> '5'; in "mno" -> '6'
        in "pqrs" -> '7'; in "tuv" -> '8'; in "wxyz" -> '9'; else -> c.lowercaseChar()
    }

    private fun same(q: Char, c: Char) = q.lowercaseChar() == c.lowercaseChar() || (q.isDigit() && keyOf(c) == q)

    private fun matchAt(name: String, start: Int): MatchPosition? {
        if (start + query.length > name.length) return null
        for (i in query.indices) if (!same(query[i], name[start + i])) return null
        return MatchPosition(start, start + query.length)
    }

    /** True when a word of [name] starts with the query. */
    fun matchesNameStartWith(name: String): Boolean = matchName(name) { i -> i == 0 || !name[i - 1].isLetterOrDigit() }

    fun matchesNameContains(name: String): Boolean = matchName(name) { true }

    private fun matchName(name: String, startOk: (Int) -> Boolean): Boolean {
        matchPositions = emptyList()
        if (query.isEmpty()) return false
        val found = name.indices.filter(startOk).firstNotNullOfOrNull { matchAt(name, it) } ?: return false
        matchPositions = listOf(found)
        return true
    }

    fun matchesNumberStartWith(number: String): MatchPosition? = matchNumber(number, true)

    fun matchesNumberContains(number: String): MatchPosition? = matchNumber(number, false)

    /** The range of [number] (ignoring separators) that the query's digits cover. */
    private fun matchNumber(number: String, atStart: Boolean): MatchPosition? {
        val q = query.filter { it.isLetterOrDigit() || it == '+' || it == '*' || it == '#' }
        if (q.isEmpty()) return null
        val idx = number.indices.filter { number[it].isLetterOrDigit() || number[it] in "+*#" }
        val digits = idx.map { number[it] }.joinToString("")
        val at = if (atStart) (if (digits.startsWith(q, true)) 0 else -1) else digits.indexOf(q, ignoreCase = true)
        if (at < 0) return null
        return MatchPosition(idx[at], idx[at + q.length - 1] + 1)
    }
}

/** A matched span: [start] inclusive, [end] exclusive. */
data class MatchPosition(val start: Int, val end: Int)
