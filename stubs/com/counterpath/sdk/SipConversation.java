// Stand-in for the vendor SIP/XMPP SDK: one call, held in memory, going through its states. Its far end is
// the stand-in's own in-memory side: the farEnd* members answer, refuse or hang up as the other party would.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConversation
{
    public enum State { Created, Calling, Incoming, Connected, Held, Ended }

    private final int handle = SipPhone.newHandle();
    private final SipConversationApi api;
    private final SipAccount account;
    private final String remoteAddress;
    private final String displayName;
    private final List<Account.SipHeader> headers = new CopyOnWriteArrayList<>();
    private final StringBuilder dtmfHeard = new StringBuilder();
    private volatile Conversation.MediaInfo mediaInfo;
    private volatile State state;
    private volatile int endStatusCode;

    SipConversation(final SipConversationApi api, final SipAccount account, final String remoteAddress,
                    final String displayName, final boolean incoming)
    {
        this.api = api;
        this.account = account;
        this.remoteAddress = remoteAddress;
        this.displayName = displayName;
        this.state = incoming ? State.Incoming : State.Created;
    }

    public int handle() { return handle; }

    public SipAccount getAccount() { return account; }

    public String getRemoteAddress() { return remoteAddress; }

    public String getDisplayName() { return displayName; }

    public State getState() { return state; }

    public int getEndStatusCode() { return endStatusCode; }

    /** The media offered with the invitation; set before start(). */
    public void setMediaInfo(final Conversation.MediaInfo mediaInfo) { this.mediaInfo = mediaInfo; }

    public Conversation.MediaInfo getMediaInfo() { return mediaInfo; }

    /** A header sent with the invitation; added before start(). */
    public void addSipHeader(final Account.SipHeader header) { headers.add(header); }

    public List<Account.SipHeader> getSipHeaders() { return headers; }

    /** Sends the invitation: a new outgoing call starts calling. */
    public synchronized void start()
    {
        if (state == State.Created) moveTo(State.Calling);
    }

    /** Answers an incoming call. */
    public synchronized void accept()
    {
        if (state == State.Incoming) moveTo(State.Connected);
    }

    /** Refuses an incoming call with 486. */
    public synchronized void reject()
    {
        if (state == State.Incoming) endWith(486, "Busy Here");
    }

    /** Hangs up: a call still calling is cancelled (487), an established one ends (200); an incoming one is refused. */
    public synchronized void end()
    {
        if (state == State.Incoming) reject();
        else if (state == State.Calling) endWith(487, "Request Terminated");
        else if (state == State.Connected || state == State.Held) endWith(200, "OK");
    }

    public synchronized void hold()
    {
        if (state == State.Connected) moveTo(State.Held);
    }

    public synchronized void unhold()
    {
        if (state == State.Held) moveTo(State.Connected);
    }

    /** Sends a DTMF digit to the far end; only an established call carries it. */
    public synchronized boolean playDtmf(final char digit)
    {
        if (state != State.Connected) return false;
        dtmfHeard.append(digit);
        return true;
    }

    /** The far end: the digits it has heard. */
    public synchronized String getFarEndDtmf() { return dtmfHeard.toString(); }

    /** The far end answers a call that rings it. */
    public synchronized void farEndAnswers()
    {
        if (state == State.Calling) moveTo(State.Connected);
    }

    /** The far end refuses a call that rings it, with a SIP status. */
    public synchronized void farEndRefuses(final int statusCode, final String statusText)
    {
        if (state == State.Calling) endWith(statusCode, statusText);
    }

    /** The far end hangs up: an established call ends (200); a call ringing the app is cancelled (487). */
    public synchronized void farEndHangsUp()
    {
        if (state == State.Incoming) endWith(487, "Request Terminated");
        else if (state == State.Connected || state == State.Held) endWith(200, "OK");
    }

    private void moveTo(final State next)
    {
        state = next;
        api.fire(h -> h.onConversationStateChanged(this, next));
    }

    private void endWith(final int statusCode, final String statusText)
    {
        endStatusCode = statusCode;
        state = State.Ended;
        api.remove(this);
        api.fire(h -> h.onConversationEnded(this, statusCode, statusText));
    }
}
