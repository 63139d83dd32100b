// Stand-in for the vendor SIP/XMPP SDK: chat room events; rooms and members are named by their bare addresses.
package com.counterpath.sdk.pb;

import java.util.List;

public final class Xmpproom
{
    public static final class XmppRoomEvents
    {
        public static final class RoomJoinedEvent
        {
            private final String roomJid;
            private final String name;
            private final String owner;
            private final List<String> members;

            public RoomJoinedEvent(String roomJid, String name, String owner, List<String> members)
            {
                this.roomJid = roomJid;
                this.name = name;
                this.owner = owner;
                this.members = members;
            }

            public String getRoomJid() { return roomJid; }
            public String getName() { return name; }
            public String getOwner() { return owner; }
            public List<String> getMembers() { return members; }
        }

        public static final class MembersChangedEvent
        {
            private final String roomJid;
            private final List<String> members;

            public MembersChangedEvent(String roomJid, List<String> members)
            {
                this.roomJid = roomJid;
                this.members = members;
            }

            public String getRoomJid() { return roomJid; }
            public List<String> getMembers() { return members; }
        }

        public static final class InvitationEvent
        {
            private final String roomJid;
            private final String from;

            public InvitationEvent(String roomJid, String from)
            {
                this.roomJid = roomJid;
                this.from = from;
            }

            public String getRoomJid() { return roomJid; }
            public String getFrom() { return from; }
        }

        /** The timestamp is in milliseconds since the epoch. */
        public static final class RoomMessageEvent
        {
            private final String roomJid;
            private final String from;
            private final String messageId;
            private final String text;
            private final long timestamp;

            public RoomMessageEvent(String roomJid, String from, String messageId, String text, long timestamp)
            {
                this.roomJid = roomJid;
                this.from = from;
                this.messageId = messageId;
                this.text = text;
                this.timestamp = timestamp;
            }

            public String getRoomJid() { return roomJid; }
            public String getFrom() { return from; }
            public String getMessageId() { return messageId; }
            public String getText() { return text; }
            public long getTimestamp() { return timestamp; }
        }

        public static final class RoomErrorEvent
        {
            private final String roomJid;
            private final String errorText;

            public RoomErrorEvent(String roomJid, String errorText)
            {
                this.roomJid = roomJid;
                this.errorText = errorText;
            }

            public String getRoomJid() { return roomJid; }
            public String getErrorText() { return errorText; }
        }
    }
}
