/*
 * A private no-argument callback whose invoke body does nothing.
 */
package com.lanvino.voip.ui.main.contacts

private object RosterContactEditNoOpAction : () -> Unit { override fun invoke() { /* no-op */ } }
