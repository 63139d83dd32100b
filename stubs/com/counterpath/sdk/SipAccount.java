// Stand-in for the vendor SIP/XMPP SDK: a SIP account with its handle and settings.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;

public class SipAccount
{
    private final int handle = SipPhone.newHandle();
    private final Account.AccountSettings settings;

    public SipAccount(final Account.AccountSettings settings)
    {
        this.settings = settings;
    }

    public int handle() { return handle; }

    public Account.AccountSettings getSettings() { return settings; }
}
