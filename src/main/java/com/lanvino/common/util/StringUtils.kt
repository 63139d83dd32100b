package com.lanvino.common.util

object StringUtils {
    /** The first [length] characters of [text]; null stays null. */
    @JvmStatic fun truncateToLength(text: String?, length: Int): String? = text?.take(length)
}
