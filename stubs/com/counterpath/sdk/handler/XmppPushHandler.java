// Stand-in for the vendor SIP/XMPP SDK: XMPP push events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppPush;
import com.counterpath.sdk.pb.Xmpppush.XmppPushEvents;

public interface XmppPushHandler
{
    void onPushConfigured(XmppPush push, XmppPushEvents.PushConfiguredEvent event);

    void onPushConfigError(XmppPush push, XmppPushEvents.PushConfigErrorEvent event);

    void onPushRegistered(XmppPush push, XmppPushEvents.PushRegisteredEvent event);

    void onPushUnregistered(XmppPush push, XmppPushEvents.PushUnregisteredEvent event);

    void onMucRegistrationResult(XmppPush push, XmppPushEvents.MucRegistrationResultEvent event);

    class XmppPushHandlerAdapter implements XmppPushHandler
    {
        @Override public void onPushConfigured(XmppPush push, XmppPushEvents.PushConfiguredEvent event) {}

        @Override public void onPushConfigError(XmppPush push, XmppPushEvents.PushConfigErrorEvent event) {}

        @Override public void onPushRegistered(XmppPush push, XmppPushEvents.PushRegisteredEvent event) {}

        @Override public void onPushUnregistered(XmppPush push, XmppPushEvents.PushUnregisteredEvent event) {}

        @Override public void onMucRegistrationResult(XmppPush push, XmppPushEvents.MucRegistrationResultEvent event) {}
    }
}
