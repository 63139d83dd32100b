/*
 * A single-method callback that is passed an AccountsChangeInfo; being a fun interface, it can be
 * given as a lambda.
 */
package com.lanvino.common.controller.accounts.core

fun interface IAccountsChangeObserver {
    fun onAccountsChanged(changes: AccountsChangeInfo)
}
