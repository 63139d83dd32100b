package com.lanvino.common.util

object Validator {
    /** The number without its spacing and punctuation: "+1 (555) 123-4567" gives "+15551234567". */
    @JvmStatic fun getSanitizedPhoneNumber(number: String): String = number.replace(Regex("[\\s\\-().]"), "")
}
