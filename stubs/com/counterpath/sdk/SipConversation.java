// Stand-in for the vendor SIP/XMPP SDK: one call, held in memory, going through its states.
package com.counterpath.sdk;

public class SipConversation
{
    public enum State { Created, Calling, Connected, Ended }

    private final int handle = SipPhone.newHandle();
    private final String remoteAddress;
    private final String displayName;
    private volatile State state = State.Created;
    private final StringBuilder dtmf = new StringBuilder();

    public SipConversation(final String remoteAddress, final String displayName)
    {
        this.remoteAddress = remoteAddress;
        this.displayName = displayName;
    }

    public int handle() { return handle; }

    public String getRemoteAddress() { return remoteAddress; }

    public String getDisplayName() { return displayName; }

    public State getState() { return state; }

    /** Sends the invitation: a new call starts calling. */
    public synchronized void start()
    {
        if (state == State.Created) state = State.Calling;
    }

    /** Sends [tones] as DTMF into a connected call; the far end hears them in order. */
    public synchronized boolean playDtmf(final String tones)
    {
        if (state != State.Connected) return false;
        dtmf.append(tones);
        return true;
    }

    /** The tones the far end has heard. */
    public synchronized String getDtmfHeard() { return dtmf.toString(); }

    /** The other side answers (locally simulated): a calling call is connected. */
    public synchronized void answer()
    {
        if (state == State.Calling) state = State.Connected;
    }
}
