package com.lanvino.common.sqlite

/** SQLite binds at most 999 values in one statement. */
private const val MAX_SQL_VARIABLES = 999

/** Runs [query] for each chunk of this list that fits in one statement. */
fun <T> List<T>.chunkForSqlQuery(query: (List<T>) -> Unit) {
    chunked(MAX_SQL_VARIABLES).forEach(query)
}
