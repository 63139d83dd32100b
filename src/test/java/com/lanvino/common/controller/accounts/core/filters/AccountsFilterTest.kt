/*
 * Exercises AccountsFilter's ready-made filters and the And and Or filters on accounts built in
 * memory, with registration state set directly for each channel. The four tests cover combinations
 * of types and settings, user-at-domain matching, the conditions for push, and registration
 * errors.
 */
package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsFilterTest {
    /**
     * Every account gets its type name, the user alice and the domain example.com. Extra pairs are
     * added after these, so a repeated key replaces the default.
     */
    private fun account(type: EAccountType, vararg settings: Pair<EAccountSetting, Any>) =
        Account(mapOf(EAccountSetting.Type to type.name, EAccountSetting.UserName to "alice",
            EAccountSetting.Domain to "example.com", *settings))

    /**
     * Marks one channel as Registered with no error and returns the same account.
     */
    private fun registered(account: Account, channel: ERegistrationChannel) = account.apply {
        setChannelState(channel, ERegistrationState.Registered, null)
    }

    @Test
    fun andOrNotCombineTheAccountTypesAndSettings() {
        val sip = account(EAccountType.Sip, EAccountSetting.Enabled to true)
        val sipWithIm = registered(account(EAccountType.Sip, EAccountSetting.Enabled to true,
            EAccountSetting.IsIMPresence to true), ERegistrationChannel.Sip)
        val hardwiredXmpp = registered(account(EAccountType.Xmpp, EAccountSetting.Enabled to true,
            EAccountSetting.Hardwired to true), ERegistrationChannel.Xmpp)
        // This account has no Enabled setting at all and serves as the disabled case.
        val disabledXmpp = account(EAccountType.Xmpp)

        assertTrue(AccountsFilter.ENABLED_SIP.pass(sip))
        assertFalse(AccountsFilter.ENABLED_XMPP.pass(disabledXmpp))
        assertFalse(AccountsFilter.ACTIVE.pass(sip))               // enabled but not registered
        assertTrue(AccountsFilter.ACTIVE_IM.pass(sipWithIm))       // OR: SIP with IM presence
        assertTrue(AccountsFilter.ACTIVE_IM.pass(hardwiredXmpp))   // OR: XMPP
        assertFalse(AccountsFilter.ACTIVE_IM_NO_HARDWIRED.pass(hardwiredXmpp)) // NOT hardwired
        assertTrue(AndFilter.get().pass(disabledXmpp))             // an empty AND passes
        assertFalse(OrFilter.get().pass(disabledXmpp))
    }

    @Test
    fun userAtDomainMatchesUserAndDomainPrefixWithoutPort() {
        val sip = account(EAccountType.Sip, EAccountSetting.Enabled to true)
        assertTrue(AccountsFilter.USER_AT_DOMAIN("alice@example.com:5060", EAccountType.Sip).pass(sip))
        // An empty domain part does not match.
        assertFalse(AccountsFilter.USER_AT_DOMAIN("alice@", EAccountType.Sip).pass(sip))
        assertFalse(AccountsFilter.USER_AT_DOMAIN("bob@example.com", EAccountType.Sip).pass(sip))
        // The address matches but the account type differs, so the filter fails.
        assertFalse(AccountsFilter.USER_AT_DOMAIN("alice@example.com", EAccountType.Xmpp).pass(sip))
        assertTrue(AccountsFilter.ALL_USER_AT_DOMAIN("alice@example.com", EAccountType.Sip).pass(sip))
    }

    @Test
    fun pushNeedsTheFlagAndForSipIncomingCalls() {
        val sip = account(EAccountType.Sip, EAccountSetting.Enabled to true, EAccountSetting.UsePushNotifications to true)
        val xmpp = account(EAccountType.Xmpp, EAccountSetting.Enabled to true, EAccountSetting.UsePushNotifications to true)
        // Turning push on is not enough for SIP: the account passes only once AllowIncomingCalls
        // is set on the next line.
        assertFalse(AccountsFilter.PUSH_ENABLED(true).pass(sip))
        sip.set(EAccountSetting.AllowIncomingCalls, true)
        assertTrue(AccountsFilter.PUSH_ENABLED(true).pass(sip))
        assertTrue(AccountsFilter.PUSH_ENABLED(true).pass(xmpp))
        // The same XMPP account fails when the filter is built with false.
        assertFalse(AccountsFilter.PUSH_ENABLED(false).pass(xmpp))
        // An SmsApi account fails even with push and Enabled both on.
        assertFalse(AccountsFilter.PUSH_ENABLED(true).pass(account(EAccountType.SmsApi, EAccountSetting.Enabled to true,
            EAccountSetting.UsePushNotifications to true)))
    }

    @Test
    fun registrationErrorsCountOnlyForEnabledAccounts() {
        val error = RegistrationChannelError(ERegistrationChannel.Sip, 403, "Forbidden")
        val sip = account(EAccountType.Sip, EAccountSetting.Enabled to true)
        // The error is set on the PublicPush channel, yet both filters count it for this SIP
        // account.
        sip.setChannelState(ERegistrationChannel.PublicPush, ERegistrationState.RegistrationFailed, error)
        assertTrue(AccountsFilter.ANY_REGISTRATION_ERROR.pass(sip))
        assertTrue(AccountsFilter.SIP_FAILED_PUSH.pass(sip))
        // Disabling the account hides the same error from both filters.
        sip.set(EAccountSetting.Enabled, false)
        assertFalse(AccountsFilter.ANY_REGISTRATION_ERROR.pass(sip))
        assertFalse(AccountsFilter.SIP_FAILED_PUSH.pass(sip))

        val xmpp = account(EAccountType.Xmpp, EAccountSetting.Enabled to true)
        assertFalse(AccountsFilter.ANY_REGISTRATION_ERROR.pass(xmpp))   // unregistered, no error
        // A failed Xmpp channel with code -1 counts as an error, and the account's overall state
        // becomes RegistrationFailed.
        xmpp.setChannelState(ERegistrationChannel.Xmpp, ERegistrationState.RegistrationFailed,
            RegistrationChannelError(ERegistrationChannel.Xmpp, -1, "offline"))
        assertTrue(AccountsFilter.ANY_REGISTRATION_ERROR.pass(xmpp))
        assertEquals(ERegistrationState.RegistrationFailed, xmpp.state)
    }
}
