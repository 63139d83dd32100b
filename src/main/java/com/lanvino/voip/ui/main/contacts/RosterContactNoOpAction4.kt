package com.lanvino.voip.ui.main.contacts

/**
 * Invoking it has no effect; one shared stateless instance.
 */
private object RosterContactNoOpAction4 : () -> Unit { override fun invoke() { /* no-op */ } }
