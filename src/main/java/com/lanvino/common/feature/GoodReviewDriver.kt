package com.lanvino.common.feature

/** Drives when to ask the user for a store review: counts the app's launches. */
class GoodReviewDriver {
    @Volatile
    var launches = 0
        private set

    @Synchronized
    fun initialize() {
        launches++
    }
}
