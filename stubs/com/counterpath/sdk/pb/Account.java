// Stand-in for the vendor SIP/XMPP SDK: account messages.
package com.counterpath.sdk.pb;

public final class Account
{
    public static final class SipHeader
    {
        private String header;
        private String value;

        public String getHeader() { return header; }
        public void setHeader(String header) { this.header = header; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }

    public static final class AccountSettings
    {
        private TunnelConfig tunnelConfig;
        private String username = "";
        private String domain = "";

        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public String getDomain() { return domain; }
        public void setDomain(String domain) { this.domain = domain; }
        public TunnelConfig getTunnelConfig() { return tunnelConfig; }
        public void setTunnelConfig(TunnelConfig tunnelConfig) { this.tunnelConfig = tunnelConfig; }
    }

    public static final class TunnelConfig
    {
        private int tunnelType;
        private String strettoTunnelSessionID;

        public int getTunnelType() { return tunnelType; }
        public void setTunnelType(int tunnelType) { this.tunnelType = tunnelType; }
        public String getStrettoTunnelSessionID() { return strettoTunnelSessionID; }
        public void setStrettoTunnelSessionID(String id) { this.strettoTunnelSessionID = id; }
    }

    /** A mailbox's state: whether messages wait, and the new and saved (old) voice messages. */
    public static final class MessageWaitingEvent
    {
        private final boolean waiting;
        private final int newMessages;
        private final int oldMessages;

        public MessageWaitingEvent(boolean waiting, int newMessages, int oldMessages)
        {
            this.waiting = waiting;
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }

        public boolean getWaiting() { return waiting; }
        public int getNewMessages() { return newMessages; }
        public int getOldMessages() { return oldMessages; }
    }
}
