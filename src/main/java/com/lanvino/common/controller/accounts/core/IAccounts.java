package com.lanvino.common.controller.accounts.core;

import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.List;
import java.util.Map;

/** The accounts that are set up, the primary one among them, and observers of their states and changes. */
public interface IAccounts
{
	List<Account> getAccounts();

	List<Account> getAccounts(IAccountsFilter filter);

	@Nullable
	Account getAccount(IAccountsFilter filter);

	@Nullable
	Account getAccount(int id);

	/** The first enabled SIP account, or null. */
	@Nullable
	Account getPrimaryAccount();

	boolean isPrimaryAccount(Account account);

	void attachStateObserver(IAccountsStateObserver observer);

	void detachStateObserver(IAccountsStateObserver observer);

	void attachChangeObserver(IAccountsChangeObserver observer);

	void detachChangeObserver(IAccountsChangeObserver observer);

	/** Disables and unregisters every account. */
	void disableAllAccounts();

	/** Enables every account and registers those that were disabled. */
	void enableAllAccounts();

	/** Adds an account with these settings, or takes them into the account with the same identifier. */
	void addOrUpdateAccount(Map<EAccountSetting, Object> settings);

	/** Removes and unregisters the account. */
	void removeAccount(Account account);

	/** The account with this identifier, or null. */
	@Nullable
	default Account getAccount(String identifier)
	{
		for (Account account : getAccounts()) if (identifier.equals(account.getIdentifier())) return account;
		return null;
	}
}
