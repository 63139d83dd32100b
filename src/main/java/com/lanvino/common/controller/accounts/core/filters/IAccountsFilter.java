package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

/** Whether an account is one of those wanted. */
public interface IAccountsFilter
{
	boolean pass(Account account);
}
