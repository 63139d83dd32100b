// Stand-in for the vendor SIP/XMPP SDK: push registration of one XMPP account, kept in memory.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmpppush;
import com.counterpath.sdk.pb.Xmpppush.XmppPushEvents;

public class XmppPush
{
    private final XmppApiPush api;
    private volatile Xmpppush.XmppPushSettings pendingSettings;
    private volatile Xmpppush.XmppPushSettings settings;
    private volatile String token;
    private volatile boolean notificationsEnabled;

    XmppPush(final XmppApiPush api)
    {
        this.api = api;
    }

    /** The push component is the domain of the account, e.g. "example.org" for "alice@example.org". */
    void configured()
    {
        final String jid = api.account.getAccountID();
        final XmppPushEvents.PushConfiguredEvent event = new XmppPushEvents.PushConfiguredEvent(jid.substring(jid.indexOf('@') + 1));
        api.fire(h -> h.onPushConfigured(this, event));
    }

    public void configurePushSettings(final Xmpppush.XmppPushSettings settings) { pendingSettings = settings; }

    public void applySettings() { settings = pendingSettings; }

    public void pushRegister(final String token)
    {
        if (!api.account.enabled || token == null || token.isEmpty())
        {
            final XmppPushEvents.PushConfigErrorEvent event = api.account.enabled
                    ? new XmppPushEvents.PushConfigErrorEvent(2, "Empty push token")
                    : new XmppPushEvents.PushConfigErrorEvent(1, "Account " + api.account.getAccountID() + " is not connected");
            api.fire(h -> h.onPushConfigError(this, event));
            return;
        }
        this.token = token;
        api.account.phone.log(4, "XMPP", "Push registered for " + api.account.getAccountID());
        final XmppPushEvents.PushRegisteredEvent event = new XmppPushEvents.PushRegisteredEvent();
        api.fire(h -> h.onPushRegistered(this, event));
    }

    public void pushUnregister(final String token)
    {
        if (token != null && token.equals(this.token))
        {
            this.token = null;
        }
        final XmppPushEvents.PushUnregisteredEvent event = new XmppPushEvents.PushUnregisteredEvent();
        api.fire(h -> h.onPushUnregistered(this, event));
    }

    public void enableNotifications() { notificationsEnabled = true; }

    public void disableNotifications() { notificationsEnabled = false; }
}
