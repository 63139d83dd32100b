package com.lanvino.common.push

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage

/** A push message's data: its event and the other key/value pairs. */
data class ParsedPushMessage(val event: String?, val data: Map<String, String>) {
    fun toBundle() = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }

    companion object {
        @JvmStatic
        fun parseFromRemoteMessage(message: RemoteMessage) = ParsedPushMessage(message.data["event"], message.data)
    }
}
