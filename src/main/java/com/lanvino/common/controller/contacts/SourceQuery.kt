package com.lanvino.common.controller.contacts

/** Where a directory search comes from: each has its own list of results. */
enum class SourceQuery { T9, T9_CALL, DIRECTORY }
