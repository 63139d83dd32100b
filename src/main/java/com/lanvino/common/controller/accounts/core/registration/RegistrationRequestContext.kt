package com.lanvino.common.controller.accounts.core.registration

/** Where a registration request came from, for the log. */
class RegistrationRequestContext(private val origin: Origin) {
    class Origin(val name: String)

    fun getOrigin() = origin
}
