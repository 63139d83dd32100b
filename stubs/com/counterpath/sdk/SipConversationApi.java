// Stand-in for the vendor SIP/XMPP SDK: the calls module of a phone; its events reach the handlers on the phone's looper.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SipConversationApi
{
    private final SipPhone phone;
    private final List<SipConversationHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, SipConversation> conversations = new ConcurrentHashMap<>();

    private SipConversationApi(final SipPhone phone)
    {
        this.phone = phone;
    }

    public static synchronized SipConversationApi get(final SipPhone phone)
    {
        if (phone.conversationApi == null)
        {
            phone.conversationApi = new SipConversationApi(phone);
        }
        return phone.conversationApi;
    }

    public void addHandler(final SipConversationHandler handler) { handlers.add(handler); }

    /** A new outgoing call on [account]; start() sends it. */
    public SipConversation newConversation(final SipAccount account, final String remoteAddress, final String displayName)
    {
        final SipConversation conversation = new SipConversation(this, account, remoteAddress, displayName, false);
        conversations.put(conversation.handle(), conversation);
        return conversation;
    }

    /** The call in progress with this handle, or null. */
    public SipConversation getConversation(final int handle) { return conversations.get(handle); }

    /** The far end: a party at [fromAddress] calls [account]; the handlers hear of a new incoming call. */
    public SipConversation farEndCalls(final SipAccount account, final String fromAddress, final String displayName)
    {
        final SipConversation conversation = new SipConversation(this, account, fromAddress, displayName, true);
        conversations.put(conversation.handle(), conversation);
        fire(h -> h.onNewConversation(conversation));
        return conversation;
    }

    void remove(final SipConversation conversation) { conversations.remove(conversation.handle()); }

    void fire(final Consumer<SipConversationHandler> call)
    {
        phone.fire(handlers, call);
    }
}
