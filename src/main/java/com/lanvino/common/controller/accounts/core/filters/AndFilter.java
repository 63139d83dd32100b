/*
 * Joins any number of filters into one that passes only when every filter passes, checking them in
 * the given order and stopping at the first failure.
 */
package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

public class AndFilter implements IAccountsFilter
{
    private final IAccountsFilter[] mFilters;

    public static IAccountsFilter get(IAccountsFilter... filters)
    {
        return new AndFilter( filters );
    }

    AndFilter( IAccountsFilter... filters )
    {
        this.mFilters = filters;
    }

    @Override
    public boolean pass(final Account account)
    {
        // With an empty filter list the loop never runs and every account passes.
        boolean passes = true;
        for( IAccountsFilter filter : mFilters)
        {
            passes &= filter.pass(account);
            if( !passes ) return false;
        }
        return passes;
    }
}
