package com.lanvino.common.util

object Validator {
    /** The number without its spacing and punctuation: "+1 (555) 123-4567" gives "+15551234567". */
    @JvmStatic fun getSanitizedPhoneNumber(number: String): String = number.replace(Regex("[\\s\\-().]"), "")

    @JvmStatic fun isNumeric(text: String) = text.isNotEmpty() && text.all { it.isDigit() }

    /** Ten digits (or eleven after a 1) as "(555) 123-4567" ("1 (555) 123-4567"); other numbers as given. */
    @JvmStatic fun getMetaswitchFormattedNumber(number: String): String {
        val m = Regex("^(1?)(\\d{3})(\\d{3})(\\d{4})$").find(number) ?: return number
        val (one, area, ex, line) = m.destructured
        return (if (one.isEmpty()) "" else "1 ") + "($area) $ex-$line"
    }
}
