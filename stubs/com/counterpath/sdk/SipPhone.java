// Stand-in for the vendor SIP/XMPP SDK: the phone, which keeps accounts and modules and delivers events on a looper.
package com.counterpath.sdk;

import android.os.Handler;
import android.os.Looper;

import com.counterpath.sdk.handler.SipPhoneHandler;
import com.counterpath.sdk.pb.Phone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class SipPhone
{
    private static final AtomicInteger HANDLES = new AtomicInteger();

    private final int handle = newHandle();
    private final Handler events;
    private final List<SipPhoneHandler> handlers = new CopyOnWriteArrayList<>();
    final List<XmppAccount> xmppAccounts = new CopyOnWriteArrayList<>();
    SipLdapApi ldapApi;
    SipRemoteSyncApi remoteSyncApi;
    SipConversationApi conversationApi;
    private volatile boolean loggingEnabled;
    private volatile int logLevel;
    private volatile boolean ended;

    protected SipPhone(final Looper looper)
    {
        events = new Handler(looper);
    }

    static int newHandle()
    {
        return HANDLES.incrementAndGet();
    }

    public int handle() { return handle; }

    public String getVersion() { return "stand-in 1.0"; }

    public void addHandler(final SipPhoneHandler handler) { handlers.add(handler); }

    public void removeHandler(final SipPhoneHandler handler) { handlers.remove(handler); }

    public void setLoggingEnabled(final boolean enabled) { loggingEnabled = enabled; }

    public void setLogLevel(final int level)
    {
        logLevel = level;
        log(3, "PHONE", "Log level " + level);
    }

    public void end()
    {
        log(3, "PHONE", "Phone " + handle + " ended");
        ended = true;
    }

    /** Posts one call per handler registered when the event is run; nothing is delivered after end(). */
    <H> void fire(final List<H> to, final Consumer<H> call)
    {
        if (ended)
        {
            return;
        }
        events.post(() -> {
            for (final H h : to)
            {
                call.accept(h);
            }
        });
    }

    void log(final int level, final String subsystem, final String message)
    {
        if (!loggingEnabled || level > logLevel)
        {
            return;
        }
        final StackTraceElement at = new Throwable().getStackTrace()[1];
        final Phone.PhoneEvents.PhoneLogEvent event =
                new Phone.PhoneEvents.PhoneLogEvent(level, subsystem, at.getFileName(), at.getLineNumber(), message);
        fire(handlers, h -> h.onLogEvent(this, event));
    }

    protected void error(final String module, final String text)
    {
        final Phone.PhoneEvents.PhoneErrorEvent event = new Phone.PhoneEvents.PhoneErrorEvent(module, text);
        fire(handlers, h -> h.onErrorEvent(this, event));
    }
}
