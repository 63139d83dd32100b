// Stand-in for the vendor SIP/XMPP SDK: XMPP account events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents;

public interface XmppAccountHandler
{
    void onAccountStatusChangedEvent(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent event);

    void onError(XmppAccount account, XmppAccountEvents.XmppErrorEvent event);

    void onLicensingError(XmppAccount account, XmppAccountEvents.XmppLicensingErrorEvent event);

    void onXmppEntityTimeEvent(XmppAccount account, XmppAccountEvents.XmppEntityTimeEvent event);

    void onStreamManagementState(XmppAccount account, XmppAccountEvents.XmppStreamManagementStateEvent event);

    void onPrivateStorageDataEvent(XmppAccount account, XmppAccountEvents.XmppPrivateStorageDataEvent event);
}
