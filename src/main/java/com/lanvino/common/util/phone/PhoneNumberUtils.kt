package com.lanvino.common.util.phone

/** Phone numbers as shown to the user. */
object PhoneNumberUtils {
    /** The number without its scheme ("sip:", "tel:") and, when [stripDomain], without "@domain". */
    @JvmStatic
    fun getFormattedNumber(number: String, stripDomain: Boolean): String {
        val user = number.replace(Regex("^(sips?|tel):", RegexOption.IGNORE_CASE), "")
        return if (stripDomain) user.substringBefore('@') else user
    }
}
