/*
 * A private no-argument action that does nothing when invoked.
 */
package com.lanvino.voip.ui.main.contacts

private object RosterContactDeleteNoOpAction : () -> Unit { override fun invoke() { /* no-op */ } }
