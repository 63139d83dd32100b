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
}
