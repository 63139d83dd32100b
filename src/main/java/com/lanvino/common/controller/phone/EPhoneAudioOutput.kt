package com.lanvino.common.controller.phone

/** Where a call's sound is played. */
enum class EPhoneAudioOutput { Earpiece, Speaker }
