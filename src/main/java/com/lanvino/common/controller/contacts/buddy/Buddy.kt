package com.lanvino.common.controller.contacts.buddy

/** A contact whose presence and messages come through an account. */
interface Buddy {
    val formattedNames: FormattedNames
}

/** A buddy's names as shown. */
class FormattedNames(val nameForDisplay: String)
