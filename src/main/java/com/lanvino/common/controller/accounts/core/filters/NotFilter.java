/*
 * Wraps one filter and inverts its answer, so NotFilter.get(HARDWIRED) passes exactly the accounts
 * that HARDWIRED rejects.
 */
package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

public class NotFilter implements IAccountsFilter
{
    private final IAccountsFilter mFilter;

    public static IAccountsFilter get(IAccountsFilter filter)
    {
        return new NotFilter( filter );
    }

    NotFilter(IAccountsFilter filter )
    {
        this.mFilter = filter;
    }

    @Override
    public boolean pass(final Account account)
    {
        return !mFilter.pass(account);
    }
}
