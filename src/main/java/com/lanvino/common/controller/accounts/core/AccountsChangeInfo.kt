package com.lanvino.common.controller.accounts.core

/** What a change to the accounts touched. */
data class AccountsChangeInfo(val isPrimaryAccountChanged: Boolean)
