package com.lanvino.common.pushtotalk

/** The floating head shown over other apps while a push-to-talk session is active. */
class PttCallHead {
    @Volatile
    var isShown = false
        private set
}
