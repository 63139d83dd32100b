// Stand-in for the vendor SIP/XMPP SDK: LDAP events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipLdapApi;
import com.counterpath.sdk.pb.Ldap;

public interface SipLdapHandler
{
    void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event);

    void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event);

    void onError(SipLdapApi api, Ldap.onErrorEvent event);

    class SipLdapHandlerAdapter implements SipLdapHandler
    {
        @Override public void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event) {}

        @Override public void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event) {}

        @Override public void onError(SipLdapApi api, Ldap.onErrorEvent event) {}
    }
}
