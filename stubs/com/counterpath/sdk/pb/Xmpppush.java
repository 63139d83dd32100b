// Stand-in for the vendor SIP/XMPP SDK: XMPP push messages and events.
package com.counterpath.sdk.pb;

public final class Xmpppush
{
    public static final class XmppPushSettings
    {
        private boolean ignoreUnknownSender;
        private boolean sendNotificationsWhileAway;

        public boolean getIgnoreUnknownSender() { return ignoreUnknownSender; }
        public void setIgnoreUnknownSender(boolean ignore) { this.ignoreUnknownSender = ignore; }
        public boolean getSendNotificationsWhileAway() { return sendNotificationsWhileAway; }
        public void setSendNotificationsWhileAway(boolean send) { this.sendNotificationsWhileAway = send; }
    }

    public static final class XmppPushEvents
    {
        public static final class PushConfiguredEvent
        {
            private final String pushNotificationsComponent;

            public PushConfiguredEvent(String component) { this.pushNotificationsComponent = component; }

            public String getPushNotificationsComponent() { return pushNotificationsComponent; }
        }

        public static final class PushConfigErrorEvent
        {
            private final int errorCode;
            private final String errorText;

            public PushConfigErrorEvent(int errorCode, String errorText)
            {
                this.errorCode = errorCode;
                this.errorText = errorText;
            }

            public int getErrorCode() { return errorCode; }
            public String getErrorText() { return errorText; }
        }

        public static final class PushRegisteredEvent
        {
        }

        public static final class PushUnregisteredEvent
        {
        }

        public static final class MucRegistrationResultEvent
        {
            private final String roomJid;
            private final boolean success;
            private final String errorText;

            public MucRegistrationResultEvent(String roomJid, boolean success, String errorText)
            {
                this.roomJid = roomJid;
                this.success = success;
                this.errorText = errorText;
            }

            public String getRoomJid() { return roomJid; }
            public boolean getSuccess() { return success; }
            public String getErrorText() { return errorText; }
        }
    }
}
