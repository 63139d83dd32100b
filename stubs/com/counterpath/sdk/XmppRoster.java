// Stand-in for the vendor SIP/XMPP SDK: the roster module of one XMPP account; the roster, vCards and presence are
// the in-memory XmppServer's.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppRoster
{
    private final XmppAccount account;
    private final List<XmppRosterHandler> handlers = new CopyOnWriteArrayList<>();

    private XmppRoster(final XmppAccount account)
    {
        this.account = account;
    }

    public static synchronized XmppRoster get(final XmppAccount account)
    {
        for (final XmppRoster module : XmppServer.modules)
        {
            if (module.account == account)
            {
                return module;
            }
        }
        final XmppRoster module = new XmppRoster(account);
        XmppServer.modules.add(module);
        return module;
    }

    public XmppAccount getAccount() { return account; }

    public void addHandler(final XmppRosterHandler handler) { handlers.add(handler); }

    public void removeHandler(final XmppRosterHandler handler) { handlers.remove(handler); }

    /** Asks the server for the roster: the items, then the presence of each, arrive as events. */
    public void requestRoster()
    {
        if (connected("request the roster"))
        {
            final List<Xmpproster.RosterItem> items = XmppServer.roster(owner());
            rosterChanged(items);
            items.forEach(item -> presenceChanged(XmppServer.presence(item.getJid())));
        }
    }

    /** Renames [jid] on the server's roster; the update comes back as an event. */
    public void updateRosterItem(final String jid, final String name)
    {
        if (connected("update the roster"))
        {
            XmppServer.setRosterItem(owner(), jid, name);
        }
    }

    public void fetchVCard(final String jid)
    {
        if (connected("fetch a vCard"))
        {
            final XmppRosterEvents.VCardFetchedEvent event = new XmppRosterEvents.VCardFetchedEvent(jid, XmppServer.vCard(jid));
            fire(h -> h.onVCardFetched(this, event));
        }
    }

    String owner() { return account.getAccountID(); }

    void rosterChanged(final List<Xmpproster.RosterItem> items)
    {
        if (account.enabled)
        {
            final XmppRosterEvents.RosterUpdateEvent event = new XmppRosterEvents.RosterUpdateEvent(items);
            fire(h -> h.onRosterUpdate(this, event));
        }
    }

    void presenceChanged(final XmppRosterEvents.PresenceEvent event)
    {
        if (account.enabled)
        {
            fire(h -> h.onPresence(this, event));
        }
    }

    private boolean connected(final String what)
    {
        if (!account.enabled)
        {
            final XmppRosterEvents.ErrorEvent event = new XmppRosterEvents.ErrorEvent("Cannot " + what + ": " + owner() + " is not connected");
            fire(h -> h.onError(this, event));
        }
        return account.enabled;
    }

    private void fire(final Consumer<XmppRosterHandler> call)
    {
        account.phone.fire(handlers, call);
    }
}
