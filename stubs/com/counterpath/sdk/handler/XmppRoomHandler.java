// Stand-in for the vendor SIP/XMPP SDK: chat room events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppApiRoom;
import com.counterpath.sdk.pb.Xmpproom.XmppRoomEvents;

public interface XmppRoomHandler
{
    void onRoomJoined(XmppApiRoom api, XmppRoomEvents.RoomJoinedEvent event);

    void onMembersChanged(XmppApiRoom api, XmppRoomEvents.MembersChangedEvent event);

    void onInvitation(XmppApiRoom api, XmppRoomEvents.InvitationEvent event);

    void onNewMessage(XmppApiRoom api, XmppRoomEvents.RoomMessageEvent event);

    void onError(XmppApiRoom api, XmppRoomEvents.RoomErrorEvent event);
}
