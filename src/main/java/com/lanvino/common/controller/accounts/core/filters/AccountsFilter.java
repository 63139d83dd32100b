/*
 * Supplies reusable account predicates as static IAccountsFilter constants and factory methods,
 * each a lambda that takes an Account and answers pass. Simple predicates test the account type,
 * one boolean setting or the state of one registration channel. Compound ones nest AndFilter,
 * OrFilter and NotFilter, so callers can pick a named filter or build their own. Factories capture
 * their arguments in the returned lambda, and the SDK-based factories match an account by
 * comparing the SDK account handle stored in its registration channel data.
 */
package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;

import java.util.Map;
import java.util.Objects;

/*
 * A filter of accounts intended in playing well with the lambda
 * such that one may create an easy expression as to the business logic
 * they wish to evaluate around whether an account is viable
 */

public class AccountsFilter
{
    public static IAccountsFilter ALL = account -> true;

    public static IAccountsFilter SIP = account -> account.getType() == EAccountType.Sip;

    public static IAccountsFilter XMPP = account -> account.getType() == EAccountType.Xmpp;

    public static IAccountsFilter SMSAPI = account -> account.getType() == EAccountType.SmsApi;

    public static IAccountsFilter ENABLED = account -> account.getBool( EAccountSetting.Enabled );

    /**
     * AndFilter checks in the given order and stops at the first failure, so the Enabled setting
     * is read only for SIP accounts.
     */
    public static IAccountsFilter ENABLED_SIP = AndFilter.get(SIP, ENABLED);

    public static IAccountsFilter ENABLED_XMPP = AndFilter.get(XMPP, ENABLED);

    /**
     * Passes only an XMPP account that is enabled and has UsePushNotifications set; the inner
     * AndFilter tests the type again, so the result equals XMPP and ENABLED and that setting.
     */
    public static IAccountsFilter ENABLED_XMPP_PUSH =
            AndFilter.get(
                    XMPP,
                    ENABLED,
                    AndFilter.get(
                            XMPP,
                            x -> x.getBool(EAccountSetting.UsePushNotifications)
                    )
            );

    public static IAccountsFilter ENABLED_SMSAPI = AndFilter.get(SMSAPI, ENABLED);

    public static IAccountsFilter ACTIVE = Account::isActive;

    public static IAccountsFilter ACTIVE_SMSAPI = AndFilter.get(SMSAPI, ACTIVE);

    /**
     * The OrFilter admits an XMPP account or any account with IsIMPresence set, so an active SIP
     * account with IM presence also passes.
     */
    public static IAccountsFilter ACTIVE_IM =
            AndFilter.get(
                    ACTIVE,
                    OrFilter.get( XMPP, x -> x.getBool( EAccountSetting.IsIMPresence ) )
            );

    /**
     * Unlike ACTIVE_IM, SIP type and IsIMPresence are both required here, so XMPP accounts never
     * pass.
     */
    public static IAccountsFilter ACTIVE_SIP_IM =
            AndFilter.get(
                    ACTIVE,
                    SIP,
                    x -> x.getBool( EAccountSetting.IsIMPresence )
            );

    public static IAccountsFilter HARDWIRED = x -> x.getBool( EAccountSetting.Hardwired );

    /**
     * Keeps the ACTIVE_IM result and also rejects any account whose Hardwired setting is true.
     */
    public static IAccountsFilter ACTIVE_IM_NO_HARDWIRED =
            AndFilter.get(
                    ACTIVE_IM,
                    NotFilter.get(HARDWIRED)
            );

    /**
     * An active account passes if it has IsSMS set or is of type SmsApi; IsSMS is read first, so
     * the type check runs only when that setting is false.
     */
    public static IAccountsFilter ACTIVE_SMS =
            AndFilter.get(
                    ACTIVE,
                    OrFilter.get(
                            account -> account.getBool(EAccountSetting.IsSMS),
                            SMSAPI
                    )
            );


    public static IAccountsFilter DOMAIN( String domain )
    {
        // The argument is cut at its last colon before a prefix match on the stored Domain, and
        // this is recomputed on every pass: "sip.example.org:5061" becomes "sip.example.org",
        // which matches any account whose Domain starts with that text; an argument with no colon
        // is used whole.
        return a -> a.getStr( EAccountSetting.Domain).startsWith( domain.contains(":") ? domain.substring(0, domain.lastIndexOf(":")) : domain );
    };

    public static IAccountsFilter USER_AND_DOMAIN( String user, String domain, EAccountType type )
    {
        return a -> {
            // All four conditions must hold; Objects.equals means a null stored user name matches
            // only a null user, and a new DOMAIN filter is built on every call.
            return a.getType() == type
                    && a.getBool( EAccountSetting.Enabled )
                    && Objects.equals( a.getStr(EAccountSetting.UserName), user )
                    && AccountsFilter.DOMAIN(domain).pass(a);
        };
    };

    public static IAccountsFilter USER_AT_DOMAIN( String userAtDomain, EAccountType type )
    {
        return a -> {
            // The string is split again on each pass: "alice@host" gives user "alice" and domain
            // "host"; "alice" or "alice@" gives one part, because trailing empty parts are
            // dropped, and fails; with several "@" only the first two parts are used.
            String[] userDomain = userAtDomain.split( "@" );
            return userDomain.length > 1 ? USER_AND_DOMAIN(userDomain[0],userDomain[1],type).pass(a)
                                         : false;
        };
    }

    public static IAccountsFilter PUSH_ENABLED( boolean pushTypeEnabled )
    {
        return a -> {
            // A false pushTypeEnabled makes every account fail; otherwise the account must be
            // enabled and have UsePushNotifications set.
            boolean enabled = pushTypeEnabled
                    && a.isEnabled()
                    && a.getBool( EAccountSetting.UsePushNotifications );

            // SIP accounts also need AllowIncomingCalls, XMPP accounts need nothing more, and
            // every other type, such as SmsApi, fails.
            if(a.getType() == EAccountType.Sip)
            {
                return enabled
                        && a.getBool( EAccountSetting.AllowIncomingCalls );
            }
            else if( a.getType() == EAccountType.Xmpp )
            {
                return enabled;
            }
            else
            {
                return false;
            }
        };
    }

    /**
     * This and the following state filters read one registration channel's state and pass only on
     * Registered; ACTIVE_XMPP_PUSH and XMPP_ACTIVE_PUSH read the same XmppPush channel.
     */
    public static IAccountsFilter ACTIVE_XMPP_PUSH =
            a -> a.getChannelState(
                    ERegistrationChannel.XmppPush
            ).getState() == ERegistrationState.Registered;

    public static IAccountsFilter ACTIVE_SIP =
            a -> a.getChannelState(
                    ERegistrationChannel.Sip
            ).getState() == ERegistrationState.Registered;

    public static IAccountsFilter SIP_ACTIVE_PUSH =
            a -> a.getChannelState(
                    ERegistrationChannel.PublicPush
            ).getState() == ERegistrationState.Registered;

    public static IAccountsFilter SIP_FAILED_PUSH =
            a -> {
                // A disabled account is rejected before the channel is read, so a
                // RegistrationFailed state on a disabled account does not count.
                if( !a.isEnabled())
                {
                    return false;
                }

                return a.getChannelState(
                        ERegistrationChannel.PublicPush
                ).getState() == ERegistrationState.RegistrationFailed;
            };

    public static IAccountsFilter ACTIVE_XMPP =
            a -> a.getChannelState(
                    ERegistrationChannel.Xmpp
            ).getState() == ERegistrationState.Registered;

    public static IAccountsFilter XMPP_ACTIVE_PUSH =
            a -> a.getChannelState(
                    ERegistrationChannel.XmppPush
            ).getState() == ERegistrationState.Registered;

    public static IAccountsFilter XMPP_FAILED_PUSH =
            a -> {
                // Same rule as SIP_FAILED_PUSH, applied to the XmppPush channel.
                if( !a.isEnabled())
                {
                    return false;
                }

                return a.getChannelState(
                        ERegistrationChannel.XmppPush
                ).getState() == ERegistrationState.RegistrationFailed;
            };

    public static IAccountsFilter ANY_REGISTRATION_ERROR =
            a -> {
            if( !a.isEnabled())
            {
                return false;
            }

            // SIP accounts count as failing whenever getAllErrors is non-empty; other types need a
            // RegistrationFailed or Unregistered state and a non-null getError, so an Unregistered
            // account with no error does not pass.
            if( a.getType() == EAccountType.Sip )
            {
                return !a.getAllErrors().isEmpty();
            }
            else
            {
                ERegistrationState state = a.getState();
                return (state == ERegistrationState.RegistrationFailed
                        || state == ERegistrationState.Unregistered)
                        && a.getError() != null;
            }
        };


    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_SIP_ACCOUNT(final SipAccount sdkSipAccount)
    {
        return a -> {
            // With a tunnel config of type 1, the data is looked up on the StrettoTunnel channel,
            // keyed by the tunnel session ID; otherwise the plain Sip channel with an empty ID is
            // used.
            com.counterpath.sdk.pb.Account.TunnelConfig tunnelConfig = sdkSipAccount.getSettings().getTunnelConfig();

            ERegistrationChannel channelType = ERegistrationChannel.Sip;
            String channelId = "";
            if (tunnelConfig != null
                    && tunnelConfig.getTunnelType() == 1) {
                channelType = ERegistrationChannel.StrettoTunnel;
                channelId = tunnelConfig.getStrettoTunnelSessionID();
            }

            Map<ERegistrationChannelData, Object> registrationChannelData = a.getChannelData(channelType,
                    channelId);
            if (registrationChannelData != null) {
                Object sdkAccount = registrationChannelData.get(ERegistrationChannelData.SdkAccount);
                if( sdkAccount != null )
                {
                    // Passes only when the stored SDK account's handle() equals the given
                    // account's handle() under ==; missing channel data or no SdkAccount entry
                    // leads to false.
                    return ((SipAccount)sdkAccount).handle() == sdkSipAccount.handle();
                }
            }

            return false;
        };
    }

    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_XMPP_ACCOUNT(final XmppAccount sdkXmppAccount) {
        // Unwraps the handle to an int and delegates, so both overloads match in the same way.
        return FROM_SDK_XMPP_ACCOUNT(sdkXmppAccount.handle().get());
    }

    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_XMPP_ACCOUNT(final int sdkXmppAccountHandle)
    {

        return (a) -> {
            // Only the Xmpp channel with an empty ID is searched, and the account passes when its
            // stored SDK account's handle value equals the given int.
            Map<ERegistrationChannelData, Object> registrationChannelData = a.getChannelData( ERegistrationChannel.Xmpp, "");
            if(registrationChannelData != null) {
                Object sdkXmppAccount = registrationChannelData.get( ERegistrationChannelData.SdkAccount);
                return sdkXmppAccount != null && ((XmppAccount) sdkXmppAccount).handle().get() == sdkXmppAccountHandle;
            }
            return false;
        };
    }

    public static IAccountsFilterWithTemporaryAccounts ALL_USER_AT_DOMAIN( final String userAtDomain, final EAccountType type )
    {
        return a -> {

            // Applies the same checks as USER_AT_DOMAIN inline, but tests the type first, so an
            // account of the wrong type returns before the string is split.
            if (a.getType() != type)
            {
                return false;
            }

            String[] userAndDomain = userAtDomain.split( "@" );

            if (userAndDomain.length > 1) {
                String user = userAndDomain[0];
                String domain = userAndDomain[1];
                return a.getBool(EAccountSetting.Enabled)
                        && Objects.equals(a.getStr(EAccountSetting.UserName), user)
                        && a.getStr(EAccountSetting.Domain).startsWith( domain.contains(":") ? domain.substring(0, domain.lastIndexOf(":")) : domain );
            }
            return false;
        };
    }
}
