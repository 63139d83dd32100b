// Stand-in for the vendor SIP/XMPP SDK: the push module of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppPushHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppApiPush
{
    final XmppAccount account;
    private final List<XmppPushHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<XmppPush> pushes = new CopyOnWriteArrayList<>();

    private XmppApiPush(final XmppAccount account)
    {
        this.account = account;
    }

    public static synchronized XmppApiPush get(final XmppAccount account)
    {
        if (account.pushApi == null)
        {
            account.pushApi = new XmppApiPush(account);
        }
        return account.pushApi;
    }

    public void addHandler(final XmppPushHandler handler) { handlers.add(handler); }

    public void removeHandler(final XmppPushHandler handler) { handlers.remove(handler); }

    /** A push object is configured once its account is connected. */
    public XmppPush newPush()
    {
        final XmppPush push = new XmppPush(this);
        pushes.add(push);
        if (account.enabled)
        {
            push.configured();
        }
        return push;
    }

    void configureAll()
    {
        for (final XmppPush push : pushes)
        {
            push.configured();
        }
    }

    void fire(final Consumer<XmppPushHandler> call)
    {
        account.phone.fire(handlers, call);
    }
}
