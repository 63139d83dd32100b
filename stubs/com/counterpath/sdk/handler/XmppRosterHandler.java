// Stand-in for the vendor SIP/XMPP SDK: XMPP roster events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

public interface XmppRosterHandler
{
    void onRosterUpdate(XmppRoster roster, XmppRosterEvents.RosterUpdateEvent event);

    void onPresence(XmppRoster roster, XmppRosterEvents.PresenceEvent event);

    void onVCardFetched(XmppRoster roster, XmppRosterEvents.VCardFetchedEvent event);

    void onError(XmppRoster roster, XmppRosterEvents.ErrorEvent event);
}
