/*
 * Debug-logs search icon visibility with the caller's coroutine context, readable only because
 * this is suspend.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

import kotlin.coroutines.coroutineContext

internal suspend fun ConvScreenSearchIconCoroutineLogger(isVisible: Boolean) {
    Log.d("ConvScreen", "isSearchIconVisible: $isVisible, coroutine: $coroutineContext")
}
