// Stand-in for the vendor SIP/XMPP SDK: a one-to-one chat; messages are stored and handed to a peer account of the same phone.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppChat
{
    private final XmppApiChat api;
    private final int handle = SipPhone.newHandle();
    private final String threadId;
    private final List<String> participants = new CopyOnWriteArrayList<>();
    /** Message id to text, for the messages sent and received in this chat. */
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    private volatile XmppChat peer;
    private volatile boolean active;
    private volatile boolean ended;

    XmppChat(final XmppApiChat api, final String threadId)
    {
        this.api = api;
        this.threadId = threadId;
    }

    public int handle() { return handle; }

    public XmppApiChat getApi() { return api; }

    public void addParticipant(final String bareJid) { participants.add(bareJid); }

    /** Opens the chat; a connected account of the same phone named as participant gets a new chat. */
    public synchronized void start()
    {
        active = true;
        final XmppAccount self = api.account;
        for (final XmppAccount other : self.phone.xmppAccounts)
        {
            if (peer == null && other != self && other.enabled && participants.contains(other.getAccountID()))
            {
                final XmppChat chat = new XmppChat(XmppApiChat.get(other), threadId);
                chat.participants.add(self.getAccountID());
                chat.peer = this;
                peer = chat;
                final XmppChatEvents.NewChatEvent event = new XmppChatEvents.NewChatEvent(self.getAccountID());
                chat.api.fire(h -> h.onNewChat(chat, event));
            }
        }
    }

    public void accept() { active = true; }

    public int sendMessage(final String text)
    {
        final int message = SipPhone.newHandle();
        if (!active || ended || !api.account.enabled)
        {
            final XmppChatEvents.SendMessageFailureEvent event = new XmppChatEvents.SendMessageFailureEvent(message);
            api.fire(h -> h.onSendMessageFailure(this, event));
            return message;
        }
        final String messageId = UUID.randomUUID().toString();
        messages.put(messageId, text);
        api.account.phone.log(4, "XMPP", "Chat " + handle + " sent message " + messageId);
        final XmppChatEvents.SendMessageSuccessEvent sent = new XmppChatEvents.SendMessageSuccessEvent(message, messageId, threadId);
        api.fire(h -> h.onSendMessageSuccess(this, sent));

        final XmppChat to = peer;
        if (to != null && !to.ended)
        {
            final long now = System.currentTimeMillis();
            to.messages.put(messageId, text);
            final XmppChatEvents.NewMessageEvent received = new XmppChatEvents.NewMessageEvent(
                    messageId, api.account.getAccountID(), text, threadId, now / 1000, (int) (now % 1000));
            to.api.fire(h -> h.onNewMessage(to, received));
            final XmppChatEvents.MessageDeliveredEvent delivered =
                    new XmppChatEvents.MessageDeliveredEvent(message, messageId, now / 1000, (int) (now % 1000));
            api.fire(h -> h.onMessageDelivered(this, delivered));
        }
        return message;
    }

    public void notifyMessageRead2(final String threadId, final String messageId)
    {
        if (!messages.containsKey(messageId))
        {
            final XmppChatEvents.ErrorEvent event = new XmppChatEvents.ErrorEvent("Unknown message " + messageId);
            api.fire(h -> h.onError(this, event));
            return;
        }
        final XmppChatEvents.NotifyMessageDisplayedSuccessEvent done = new XmppChatEvents.NotifyMessageDisplayedSuccessEvent();
        api.fire(h -> h.onNotifyMessageDisplayedSuccess(this, done));
        final XmppChat to = peer;
        if (to != null && !to.ended)
        {
            final long now = System.currentTimeMillis();
            final XmppChatEvents.MessageReadEvent read = new XmppChatEvents.MessageReadEvent(messageId, now / 1000, (int) (now % 1000), false);
            to.api.fire(h -> h.onMessageRead(to, read));
        }
    }

    /** A positive refresh time means composing (state 2), otherwise idle (state 1). */
    public void setComposingMessage(final int refreshSeconds, final int idleSeconds)
    {
        final XmppChat to = peer;
        if (to != null && !to.ended)
        {
            final XmppChatEvents.IsComposingMessageEvent event = new XmppChatEvents.IsComposingMessageEvent(refreshSeconds > 0 ? 2 : 1);
            to.api.fire(h -> h.onIsComposingMessage(to, event));
        }
    }

    public void end()
    {
        if (ended)
        {
            return;
        }
        ended = true;
        active = false;
        final XmppChatEvents.ChatEndedEvent event = new XmppChatEvents.ChatEndedEvent(handle);
        api.fire(h -> h.onChatEnded(this, event));
        final XmppChat to = peer;
        if (to != null)
        {
            to.end();
        }
    }

    public String GetRemoteSyncUniqueID2(final String messageId, final String threadId)
    {
        return threadId + ":" + messageId;
    }
}
