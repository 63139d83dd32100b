package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

/** A filter that is also applied to temporary accounts (those not yet saved). */
public interface IAccountsFilterWithTemporaryAccounts extends IAccountsFilter
{
	boolean pass(Account account);
}
