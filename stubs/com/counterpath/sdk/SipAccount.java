// Stand-in for the vendor SIP/XMPP SDK: a SIP account with its handle and settings; enabled, it is
// subscribed to its mailbox (message waiting) and its handlers hear the mailbox's counts.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipAccount
{
    /** The voicemail server's side of an address (user@domain): its message counts, settable from a try or test. */
    public static final class Mailbox
    {
        private static final Map<String, Mailbox> MAILBOXES = new ConcurrentHashMap<>();
        private final CopyOnWriteArrayList<SipAccount> subscribers = new CopyOnWriteArrayList<>();
        private volatile Account.MessageWaitingEvent state = new Account.MessageWaitingEvent(false, 0, 0);

        public static Mailbox of(final String address) { return MAILBOXES.computeIfAbsent(address, a -> new Mailbox()); }

        /** Stores the mailbox's counts and notifies each subscribed account. */
        public void set(final int newMessages, final int savedMessages, final boolean waiting)
        {
            state = new Account.MessageWaitingEvent(waiting, newMessages, savedMessages);
            for (final SipAccount account : subscribers)
            {
                account.notifyMessageWaiting();
            }
        }
    }

    private final int handle = SipPhone.newHandle();
    private final SipPhone phone;
    private final Account.AccountSettings settings;
    private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();

    public SipAccount(final SipPhone phone, final Account.AccountSettings settings)
    {
        this.phone = phone;
        this.settings = settings;
    }

    public int handle() { return handle; }

    public Account.AccountSettings getSettings() { return settings; }

    public void addHandler(final SipAccountHandler handler) { handlers.add(handler); }

    /** Subscribes to the account's mailbox, which reports its counts at once and on each change. */
    public void enable()
    {
        mailbox().subscribers.addIfAbsent(this);
        notifyMessageWaiting();
    }

    public void disable()
    {
        mailbox().subscribers.remove(this);
    }

    private Mailbox mailbox() { return Mailbox.of(settings.getUsername() + "@" + settings.getDomain()); }

    private void notifyMessageWaiting()
    {
        final Account.MessageWaitingEvent event = mailbox().state;
        phone.fire(handlers, h -> h.onMessageWaitingEvent(this, event));
    }
}
