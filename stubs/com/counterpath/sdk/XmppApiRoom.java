// Stand-in for the vendor SIP/XMPP SDK: the chat rooms (multi-user chat) of one XMPP account. The rooms are the
// server's: kept in memory by room address (name@server), with their owner and members; messages and invitations go
// to the members' and the invited accounts' handlers.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRoomHandler;
import com.counterpath.sdk.pb.Xmpproom.XmppRoomEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppApiRoom
{
    private static final class Room
    {
        final String name;
        final String owner;
        final CopyOnWriteArrayList<String> members = new CopyOnWriteArrayList<>();

        Room(final String name, final String owner)
        {
            this.name = name;
            this.owner = owner;
        }
    }

    private static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
    private static final Map<XmppAccount, XmppApiRoom> APIS = new WeakHashMap<>();

    final XmppAccount account;
    private final List<XmppRoomHandler> handlers = new CopyOnWriteArrayList<>();

    private XmppApiRoom(final XmppAccount account)
    {
        this.account = account;
    }

    public static XmppApiRoom get(final XmppAccount account)
    {
        synchronized (APIS)
        {
            return APIS.computeIfAbsent(account, XmppApiRoom::new);
        }
    }

    public XmppAccount getAccount() { return account; }

    public void addHandler(final XmppRoomHandler handler) { handlers.add(handler); }

    public void removeHandler(final XmppRoomHandler handler) { handlers.remove(handler); }

    /** Creates the room at roomJid with this account as owner and first member; an address in use is an error. */
    public void createRoom(final String roomJid, final String name)
    {
        final Room room = new Room(name, self());
        if (!connected(roomJid)) return;
        if (ROOMS.putIfAbsent(roomJid, room) != null)
        {
            error(roomJid, "Room " + roomJid + " already exists");
            return;
        }
        room.members.add(self());
        joined(roomJid, room);
    }

    /** Enters the room; a room that does not exist is an error. */
    public void joinRoom(final String roomJid)
    {
        final Room room = ROOMS.get(roomJid);
        if (!connected(roomJid))
        {
            return;
        }
        if (room == null)
        {
            error(roomJid, "Room " + roomJid + " does not exist");
            return;
        }
        room.members.addIfAbsent(self());
        joined(roomJid, room);
    }

    /** Takes a member out: this account itself (leaving) or, by the owner, another member. */
    public void removeMember(final String roomJid, final String memberJid)
    {
        final Room room = ROOMS.get(roomJid);
        if (room == null || !room.members.contains(self()) || !(memberJid.equals(self()) || room.owner.equals(self())))
        {
            error(roomJid, "Not allowed to remove " + memberJid);
            return;
        }
        room.members.remove(memberJid);
        final XmppRoomEvents.MembersChangedEvent event = new XmppRoomEvents.MembersChangedEvent(roomJid, new ArrayList<>(room.members));
        if (!memberJid.equals(self()))
        {
            fire(h -> h.onMembersChanged(this, event));
        }
        forMembers(room, memberJid, api -> api.fire(h -> h.onMembersChanged(api, event)));
    }

    /** Invites the account `to`: it hears of the room; only a member may invite. */
    public void invite(final String roomJid, final String to)
    {
        final Room room = ROOMS.get(roomJid);
        if (room == null || !room.members.contains(self()))
        {
            error(roomJid, "Not a member of " + roomJid);
            return;
        }
        final XmppRoomEvents.InvitationEvent event = new XmppRoomEvents.InvitationEvent(roomJid, self());
        forAccount(to, api -> api.fire(h -> h.onInvitation(api, event)));
    }

    /** Sends a message to the room: every other member's handler gets it. Gives its id, or null when not a member. */
    public String sendMessage(final String roomJid, final String text)
    {
        final Room room = ROOMS.get(roomJid);
        if (!connected(roomJid)) return null;
        if (room == null || !room.members.contains(self()))
        {
            error(roomJid, "Not a member of " + roomJid);
            return null;
        }
        final String messageId = UUID.randomUUID().toString();
        final XmppRoomEvents.RoomMessageEvent event =
                new XmppRoomEvents.RoomMessageEvent(roomJid, self(), messageId, text, System.currentTimeMillis());
        forMembers(room, self(), api -> api.fire(h -> h.onNewMessage(api, event)));
        return messageId;
    }

    private void joined(final String roomJid, final Room room)
    {
        final XmppRoomEvents.RoomJoinedEvent event = new XmppRoomEvents.RoomJoinedEvent(roomJid, room.name, room.owner, new ArrayList<>(room.members));
        fire(h -> h.onRoomJoined(this, event));
        final XmppRoomEvents.MembersChangedEvent changed = new XmppRoomEvents.MembersChangedEvent(roomJid, new ArrayList<>(room.members));
        forMembers(room, self(), api -> api.fire(h -> h.onMembersChanged(api, changed)));
    }

    /** Calls each connected account of the members (and of `also`), other than this one. */
    private void forMembers(final Room room, final String also, final Consumer<XmppApiRoom> call)
    {
        for (final String member : room.members)
        {
            if (!member.equals(self()))
            {
                forAccount(member, call);
            }
        }
        if (!room.members.contains(also))
        {
            forAccount(also, call);
        }
    }

    private void forAccount(final String jid, final Consumer<XmppApiRoom> call)
    {
        final List<XmppApiRoom> apis;
        synchronized (APIS)
        {
            apis = new ArrayList<>(APIS.values());
        }
        for (final XmppApiRoom api : apis)
        {
            if (api.account.enabled && api.account.getAccountID().equals(jid))
            {
                call.accept(api);
            }
        }
    }

    private boolean connected(final String roomJid)
    {
        if (!account.enabled)
        {
            error(roomJid, "Account " + self() + " is not connected");
        }
        return account.enabled;
    }

    private void error(final String roomJid, final String text)
    {
        account.phone.log(4, "XMPP", text);
        final XmppRoomEvents.RoomErrorEvent event = new XmppRoomEvents.RoomErrorEvent(roomJid, text);
        fire(h -> h.onError(this, event));
    }

    private String self() { return account.getAccountID(); }

    void fire(final Consumer<XmppRoomHandler> call)
    {
        account.phone.fire(handlers, call);
    }
}
