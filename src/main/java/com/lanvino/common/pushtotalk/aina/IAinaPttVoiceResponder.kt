package com.lanvino.common.pushtotalk.aina

/** An Aina push-to-talk accessory's buttons. */
interface IAinaPttVoiceResponder {
    enum class Button { Ptt, Emergency }
}
