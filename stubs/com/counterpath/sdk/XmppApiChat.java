// Stand-in for the vendor SIP/XMPP SDK: the chat module of one XMPP account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppApiChat
{
    final XmppAccount account;
    private final List<XmppChatHandler> handlers = new CopyOnWriteArrayList<>();

    private XmppApiChat(final XmppAccount account)
    {
        this.account = account;
    }

    public static synchronized XmppApiChat get(final XmppAccount account)
    {
        if (account.chatApi == null)
        {
            account.chatApi = new XmppApiChat(account);
        }
        return account.chatApi;
    }

    public XmppAccount getAccount() { return account; }

    public void addHandler(final XmppChatHandler handler) { handlers.add(handler); }

    public void removeHandler(final XmppChatHandler handler) { handlers.remove(handler); }

    public XmppChat newChat()
    {
        return new XmppChat(this, UUID.randomUUID().toString());
    }

    void fire(final Consumer<XmppChatHandler> call)
    {
        account.phone.fire(handlers, call);
    }
}
