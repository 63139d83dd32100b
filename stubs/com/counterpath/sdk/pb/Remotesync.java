// Stand-in for the vendor SIP/XMPP SDK: remote sync messages.
package com.counterpath.sdk.pb;

public final class Remotesync
{
    public static final class ClientDeviceInfo
    {
        private String clientDeviceHash;
        private String clientDeviceName;
        private String clientDevicePlatform;

        public String getClientDeviceHash() { return clientDeviceHash; }
        public void setClientDeviceHash(String hash) { this.clientDeviceHash = hash; }
        public String getClientDeviceName() { return clientDeviceName; }
        public void setClientDeviceName(String name) { this.clientDeviceName = name; }
        public String getClientDevicePlatform() { return clientDevicePlatform; }
        public void setClientDevicePlatform(String platform) { this.clientDevicePlatform = platform; }
    }
}
