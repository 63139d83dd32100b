package com.lanvino.common.controller.contacts.local

/** The contacts the app keeps itself. */
interface ContactManager {
    fun count(): Int
}
