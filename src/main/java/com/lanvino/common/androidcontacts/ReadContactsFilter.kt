package com.lanvino.common.androidcontacts

import io.reactivex.functions.Predicate

/** Lets only grants of the read-contacts permission through. */
internal object ReadContactsFilter : Predicate<Boolean> {
    override fun test(granted: Boolean) = granted
}
