// Stand-in for the vendor SIP/XMPP SDK: an XMPP account; connection state and private storage kept in memory.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppAccount
{
    public static final class Handle
    {
        private final int value;

        Handle(final int value) { this.value = value; }

        public int get() { return value; }
    }

    final SipPhone phone;
    private final String accountID;
    private final Handle handle = new Handle(SipPhone.newHandle());
    private final List<XmppAccountHandler> handlers = new CopyOnWriteArrayList<>();
    /** Private storage is the server's, by account address: another start of the account finds it. */
    private static final Map<String, List<Xmpp.XmppStorageData>> STORAGE = new ConcurrentHashMap<>();
    volatile boolean enabled;
    XmppApiChat chatApi;
    XmppApiPush pushApi;

    public XmppAccount(final SipPhone phone, final String accountID)
    {
        this.phone = phone;
        this.accountID = accountID;
        phone.xmppAccounts.add(this);
    }

    public Handle handle() { return handle; }

    public String getAccountID() { return accountID; }

    public void addHandler(final XmppAccountHandler handler) { handlers.add(handler); }

    public void removeHandler(final XmppAccountHandler handler) { handlers.remove(handler); }

    /** Connects the account; its push objects then become configured. */
    public void enable()
    {
        // The account is reported Connected at once, with no server contact, whereas a real XMPP
        // account first has to reach its server and log in before it reaches that status.
        setEnabled(true);
        if (pushApi != null)
        {
            pushApi.configureAll();
        }
    }

    public void disable()
    {
        setEnabled(false);
    }

    public void GetPrivateStorageData()
    {
        if (isConnected())
        {
            final Xmpp.XmppAccountEvents.XmppPrivateStorageDataEvent event =
                    new Xmpp.XmppAccountEvents.XmppPrivateStorageDataEvent(new ArrayList<>(STORAGE.getOrDefault(accountID, new ArrayList<>())));
            fire(h -> h.onPrivateStorageDataEvent(this, event));
        }
    }

    public void SetPrivateStorageData(final List<Xmpp.XmppStorageData> data)
    {
        if (isConnected())
        {
            STORAGE.put(accountID, new ArrayList<>(data));
        }
    }

    private void setEnabled(final boolean value)
    {
        enabled = value;
        phone.log(4, "XMPP", accountID + (value ? " connected" : " disconnected"));
        final Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event = new Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent(
                value ? Xmpp.XmppAccountStatus.Connected : Xmpp.XmppAccountStatus.Disconnected);
        fire(h -> h.onAccountStatusChangedEvent(this, event));
    }

    private boolean isConnected()
    {
        if (!enabled)
        {
            final Xmpp.XmppAccountEvents.XmppErrorEvent event = new Xmpp.XmppAccountEvents.XmppErrorEvent("Account " + accountID + " is not connected");
            fire(h -> h.onError(this, event));
        }
        return enabled;
    }

    private void fire(final Consumer<XmppAccountHandler> call)
    {
        phone.fire(handlers, call);
    }
}
