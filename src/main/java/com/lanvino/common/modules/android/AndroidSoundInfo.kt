package com.lanvino.common.modules.android

import android.media.audiofx.AudioEffect
import com.lanvino.common.util.Log

/** What the device's audio hardware offers. */
class AndroidSoundInfo {
    fun dumpHWAudioEffectsSupportedByDeviceToLog() {
        val effects = AudioEffect.queryEffects().orEmpty()
        Log.i(TAG, "HW audio effects: ${effects.joinToString { it.name }}")
    }

    private companion object {
        const val TAG = "AndroidSoundInfo"
    }
}
