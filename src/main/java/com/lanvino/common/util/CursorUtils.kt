package com.lanvino.common.util

import android.database.Cursor

/** Runs [action] on each row of the cursor from the current position on. */
inline fun Cursor.forEach(action: (Cursor) -> Unit) {
    while (moveToNext()) action(this)
}
