// Stand-in for the vendor SIP/XMPP SDK: XMPP account messages and events.
package com.counterpath.sdk.pb;

import java.util.List;

public final class Xmpp
{
    public enum XmppAccountStatus { Connected, Disconnected }

    public static final class XmppStorageData
    {
        private String name;
        private String value;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }

    public static final class XmppAccountEvents
    {
        public static final class XmppAccountStatusChangedEvent
        {
            private final XmppAccountStatus accountStatus;

            public XmppAccountStatusChangedEvent(XmppAccountStatus accountStatus) { this.accountStatus = accountStatus; }

            public XmppAccountStatus getAccountStatus() { return accountStatus; }
        }

        public static final class XmppErrorEvent
        {
            private final String errorText;

            public XmppErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }

        public static final class XmppPrivateStorageDataEvent
        {
            private final List<XmppStorageData> xmppStorageData;

            public XmppPrivateStorageDataEvent(List<XmppStorageData> xmppStorageData) { this.xmppStorageData = xmppStorageData; }

            public List<XmppStorageData> getXmppStorageData() { return xmppStorageData; }
        }

        public static final class XmppLicensingErrorEvent
        {
        }

        public static final class XmppEntityTimeEvent
        {
        }

        public static final class XmppStreamManagementStateEvent
        {
        }
    }
}
