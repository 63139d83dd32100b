/*
 * Joins filters into one that passes as soon as any of them passes, checking them in order and
 * skipping the rest.
 */
package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

public class OrFilter implements IAccountsFilter
{
    private final IAccountsFilter[] mFilters;

    public static IAccountsFilter get(IAccountsFilter... filters)
    {
        return new OrFilter( filters );
    }

    OrFilter( IAccountsFilter... filters )
    {
        this.mFilters = filters;
    }

    @Override
    public boolean pass(final Account account)
    {
        boolean passes = false;
        for( IAccountsFilter filter : mFilters)
        {
            if( filter.pass(account) ) return true;
        }
        // Reached only when there are no filters or all of them failed, so the result stays false.
        return passes;
    }
}
