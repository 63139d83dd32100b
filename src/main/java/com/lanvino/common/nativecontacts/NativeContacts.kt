package com.lanvino.common.nativecontacts

/** The device's address book, as far as the app uses it. */
class NativeContacts(var enabled: Boolean = true)
