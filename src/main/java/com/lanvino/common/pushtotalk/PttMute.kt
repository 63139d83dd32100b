package com.lanvino.common.pushtotalk

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether push-to-talk may be muted and whether it is. */
class PttMute {
    val allowed = MutableStateFlow(true)
    val muted = MutableStateFlow(false)

    fun isAllowedStateFlow(): StateFlow<Boolean> = allowed
    fun isMutedStateFlow(): StateFlow<Boolean> = muted
    fun isMuted(): Boolean = muted.value
}
