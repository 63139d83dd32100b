// Stand-in for the vendor SIP/XMPP SDK: the XMPP server's side, in memory: each user's roster, vCard and presence.
// The roster modules of connected accounts hear of each change that concerns them.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmpproster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XmppServer
{
    /** Owner's bare JID to its roster: item JID to name, in the order added. */
    private static final Map<String, Map<String, String>> rosters = new ConcurrentHashMap<>();
    private static final Map<String, Xmpproster.VCardDetail> vCards = new ConcurrentHashMap<>();
    private static final Map<String, Xmpproster.XmppRosterEvents.PresenceEvent> presences = new ConcurrentHashMap<>();
    static final List<XmppRoster> modules = new CopyOnWriteArrayList<>();

    private XmppServer() {}

    /** Puts [jid] on [owner]'s roster under [name], a new item or a rename; the owner's connected accounts hear of it. */
    public static void setRosterItem(final String owner, final String jid, final String name)
    {
        rosters.computeIfAbsent(owner, o -> Collections.synchronizedMap(new LinkedHashMap<>())).put(jid, name);
        for (final XmppRoster module : modules)
        {
            if (module.owner().equals(owner))
            {
                module.rosterChanged(Collections.singletonList(new Xmpproster.RosterItem(jid, name)));
                module.presenceChanged(presence(jid));
            }
        }
    }

    /** The vCard [jid] publishes; a later fetch gives it. */
    public static void setVCard(final String jid, final Xmpproster.VCardDetail vCard)
    {
        vCards.put(jid, vCard);
    }

    /** [jid]'s presence as its client publishes it; connected accounts that have it on their roster hear of it. */
    public static void setPresence(final String jid, final Xmpproster.PresenceType presence, final String note)
    {
        final Xmpproster.XmppRosterEvents.PresenceEvent event = new Xmpproster.XmppRosterEvents.PresenceEvent(jid, presence, note);
        presences.put(jid, event);
        for (final XmppRoster module : modules)
        {
            if (roster(module.owner()).stream().anyMatch(item -> item.getJid().equals(jid)))
            {
                module.presenceChanged(event);
            }
        }
    }

    public static List<Xmpproster.RosterItem> roster(final String owner)
    {
        final List<Xmpproster.RosterItem> items = new ArrayList<>();
        final Map<String, String> roster = rosters.getOrDefault(owner, Collections.emptyMap());
        synchronized (roster)
        {
            roster.forEach((jid, name) -> items.add(new Xmpproster.RosterItem(jid, name)));
        }
        return items;
    }

    static Xmpproster.XmppRosterEvents.PresenceEvent presence(final String jid)
    {
        return presences.getOrDefault(jid, new Xmpproster.XmppRosterEvents.PresenceEvent(jid, Xmpproster.PresenceType.Unavailable, ""));
    }

    static Xmpproster.VCardDetail vCard(final String jid)
    {
        return vCards.getOrDefault(jid, new Xmpproster.VCardDetail("", Collections.emptyList(), Collections.emptyList()));
    }
}
