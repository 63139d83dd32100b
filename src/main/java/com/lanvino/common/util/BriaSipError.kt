package com.lanvino.common.util

import android.content.Context

/** The user's text for a SIP failure status. */
object BriaSipError {
    /** Branded: the string resource "tSipErr_<status>", or that key when the brand has none; else the status and its text. */
    @JvmStatic
    fun getUserMsg(context: Context, branded: Boolean, status: Int, statusText: String?): String? {
        if (branded) {
            val key = "tSipErr_$status"
            val id = context.resources.getIdentifier(key, "string", context.packageName)
            return if (id != 0) context.getString(id) else key
        }
        return if (statusText.isNullOrEmpty()) "$status" else "$status - $statusText"
    }
}
