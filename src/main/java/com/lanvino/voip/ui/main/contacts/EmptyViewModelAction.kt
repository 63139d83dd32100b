/*
 * A private no-argument action object whose invoke body is empty.
 */
package com.lanvino.voip.ui.main.contacts

private object EmptyViewModelAction : () -> Unit { override fun invoke(){} }
