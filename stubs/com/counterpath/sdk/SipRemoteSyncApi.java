// Stand-in for the vendor SIP/XMPP SDK: the remote sync module of a phone; its servers are kept in memory, one per web socket URL.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.WebSocketSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SipRemoteSyncApi
{
    public enum EItemActionFlag
    {
        ITEM_ACTION_FLAG_NEW_ITEM,
        ITEM_ACTION_FLAG_UPDATE_IS_READ,
        ITEM_ACTION_FLAG_UPDATE_CALL_STATE,
        ITEM_ACTION_FLAG_UPDATE_CALL_DURATION,
        ITEM_ACTION_FLAG_DELETE,
        ITEM_ACTION_FLAG_ITEM_ALREADY_EXISTS
    }

    public enum ECallHistoryCallType
    {
        CALL_HISTORY_CALL_TYPE_DELETED,
        CALL_HISTORY_CALL_TYPE_INCOMING,
        CALL_HISTORY_CALL_TYPE_OUTGOING,
        CALL_HISTORY_CALL_TYPE_MISSED,
        CALL_HISTORY_CALL_TYPE_CONFERENCE,
        CALL_HISTORY_CALL_TYPE_CONFERENCE_HOSTED
    }

    /** A server: the password it was first reached with, its items (deleted ones kept) and its logged-in sessions. */
    private static final class Server
    {
        final String password;
        final List<Remotesync.RemoteSyncItem> items = new ArrayList<>();
        final List<Session> sessions = new ArrayList<>();
        long lastServerId;

        Server(final String password) { this.password = password; }
    }

    private static final class Session
    {
        final SipRemoteSyncHandler handler;
        WebSocketSettings settings;
        String password;
        List<String> accounts = Collections.emptyList();
        Remotesync.ConnectionState state = Remotesync.ConnectionState.Disconnected;
        Server server;

        Session(final SipRemoteSyncHandler handler) { this.handler = handler; }
    }

    private static final Map<String, Server> SERVERS = new HashMap<>();
    private static long lastRequestId;

    private final SipPhone phone;
    private final Map<Integer, Session> sessions = new HashMap<>();

    private SipRemoteSyncApi(final SipPhone phone)
    {
        this.phone = phone;
    }

    public static synchronized SipRemoteSyncApi get(final SipPhone phone)
    {
        if (phone.remoteSyncApi == null)
        {
            phone.remoteSyncApi = new SipRemoteSyncApi(phone);
        }
        return phone.remoteSyncApi;
    }

    /** The call type goes in the low byte of an item state. */
    public int setCallHistoryTypeBitsHelper(final ECallHistoryCallType type, final int state)
    {
        return (state & ~0xFF) | type.ordinal();
    }

    /** The feature utilization bits go above the call type. */
    public int setCallFeatureUtilizationBitsHelper(final int utilization, final int state)
    {
        return (state & 0xFF) | (utilization << 8);
    }

    public static ECallHistoryCallType getCallHistoryTypeBitsHelper(final int state)
    {
        return ECallHistoryCallType.values()[state & 0xFF];
    }

    public int create(final SipRemoteSyncHandler handler)
    {
        synchronized (SERVERS)
        {
            final int session = SipPhone.newHandle();
            sessions.put(session, new Session(handler));
            return session;
        }
    }

    public void configureSettings(final int session, final WebSocketSettings settings, final Remotesync.ClientDeviceInfo deviceInfo,
                                  final String password, final List<String> accounts)
    {
        synchronized (SERVERS)
        {
            final Session s = sessions.get(session);
            if (s != null)
            {
                s.settings = settings;
                s.password = password;
                s.accounts = new ArrayList<>(accounts);
                phone.log(4, "REMOTESYNC", "Session " + session + " of " + deviceInfo.getClientDeviceName() + " set up for " + accounts);
            }
        }
    }

    /** Reaches the server of the configured URL; it logs in when the password is the one the server was first reached with. */
    public void connect(final int session)
    {
        synchronized (SERVERS)
        {
            final Session s = sessions.get(session);
            if (s == null || s.state != Remotesync.ConnectionState.Disconnected || s.settings == null
                    || s.settings.getWebSocketURL() == null || s.settings.getWebSocketURL().isEmpty())
            {
                return;
            }
            // All three connection states are reported back to back inside this one call, with no
            // network traffic, whereas the real module has to reach and log in to a server at the
            // configured web socket URL before it can report Connected.
            setState(s, Remotesync.ConnectionState.Connecting);
            setState(s, Remotesync.ConnectionState.Unauthorized);
            final Server server = SERVERS.computeIfAbsent(s.settings.getWebSocketURL(), url -> new Server(s.password));
            if (server.password.equals(s.password))
            {
                s.server = server;
                server.sessions.add(s);
                setState(s, Remotesync.ConnectionState.Connected);
            }
        }
    }

    public void disconnect(final int session)
    {
        synchronized (SERVERS)
        {
            final Session s = sessions.get(session);
            if (s == null || s.state == Remotesync.ConnectionState.Disconnected)
            {
                return;
            }
            if (s.server != null)
            {
                s.server.sessions.remove(s);
                s.server = null;
            }
            setState(s, Remotesync.ConnectionState.Disconnected);
        }
    }

    public void destroy(final int session)
    {
        synchronized (SERVERS)
        {
            disconnect(session);
            sessions.remove(session);
        }
    }

    public long fetchRangeRevision(final int session, final String account)
    {
        synchronized (SERVERS)
        {
            final long requestId = ++lastRequestId;
            final Session s = loggedIn(session, requestId);
            if (s != null)
            {
                final List<Remotesync.RemoteSyncItem> items = new ArrayList<>();
                for (final Remotesync.RemoteSyncItem item : s.server.items)
                {
                    if (item.getAccount().equals(account))
                    {
                        items.add(new Remotesync.RemoteSyncItem(item));
                    }
                }
                final Remotesync.FetchRangeComplete event = new Remotesync.FetchRangeComplete(requestId, items, System.currentTimeMillis());
                fire(s, h -> h.onFetchRangeComplete(this, event));
            }
            return requestId;
        }
    }

    /** Stores new items; an item of the same account, remote address and time is answered as already there. */
    public long syncItems(final int session, final List<Remotesync.RemoteSyncItem> items)
    {
        synchronized (SERVERS)
        {
            final long requestId = ++lastRequestId;
            final Session s = loggedIn(session, requestId);
            if (s == null)
            {
                return requestId;
            }
            for (final Remotesync.RemoteSyncItem item : items)
            {
                Remotesync.RemoteSyncItem stored = null;
                for (final Remotesync.RemoteSyncItem it : s.server.items)
                {
                    if (it.getAccount().equals(item.getAccount()) && it.getRemoteAddress().equals(item.getRemoteAddress())
                            && it.getTimestamp() == item.getTimestamp())
                    {
                        stored = it;
                    }
                }
                final EItemActionFlag flag;
                if (stored == null)
                {
                    stored = new Remotesync.RemoteSyncItem(item);
                    stored.setServerId(++s.server.lastServerId);
                    s.server.items.add(stored);
                    notify(s.server, stored.getAccount(), EItemActionFlag.ITEM_ACTION_FLAG_NEW_ITEM, stored);
                    flag = EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_CALL_STATE;
                }
                else
                {
                    flag = EItemActionFlag.ITEM_ACTION_FLAG_ITEM_ALREADY_EXISTS;
                }
                final Remotesync.RemoteSyncItem answer = new Remotesync.RemoteSyncItem(stored);
                answer.setClientId(item.getClientId());
                fire(s, h -> h.onSyncItemComplete(this, new Remotesync.ItemUpdate(requestId, flag, answer)));
            }
            return requestId;
        }
    }

    public long updateItem(final int session, final long serverId, final String clientId, final boolean isRead,
                           final boolean isDeleted, final int state, final int duration)
    {
        synchronized (SERVERS)
        {
            final long requestId = ++lastRequestId;
            final Session s = loggedIn(session, requestId);
            if (s == null)
            {
                return requestId;
            }
            final Remotesync.RemoteSyncItem stored = find(s.server, serverId);
            if (stored == null)
            {
                fire(s, h -> h.onError(this, new Remotesync.ErrorEvent(requestId, "No item with server id " + serverId)));
                return requestId;
            }
            stored.setRead(isRead);
            stored.setDeleted(isDeleted);
            stored.setState(state);
            stored.setDuration(duration);
            final EItemActionFlag flag = isDeleted ? EItemActionFlag.ITEM_ACTION_FLAG_DELETE : EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_IS_READ;
            final Remotesync.RemoteSyncItem answer = new Remotesync.RemoteSyncItem(stored);
            answer.setClientId(clientId);
            fire(s, h -> h.onUpdateItemComplete(this, new Remotesync.ItemUpdate(requestId, flag, answer)));
            notify(s.server, stored.getAccount(), flag, stored);
            return requestId;
        }
    }

    /** Updates the items given by server id, each within its account and item type. */
    public long updateItems(final int session, final List<String> accounts, final List<Integer> itemTypes,
                            final List<Long> serverIds, final boolean isRead, final boolean isDeleted)
    {
        synchronized (SERVERS)
        {
            final long requestId = ++lastRequestId;
            final Session s = loggedIn(session, requestId);
            if (s == null)
            {
                return requestId;
            }
            final EItemActionFlag flag = isDeleted ? EItemActionFlag.ITEM_ACTION_FLAG_DELETE : EItemActionFlag.ITEM_ACTION_FLAG_UPDATE_IS_READ;
            final List<Remotesync.RemoteSyncItem> updated = new ArrayList<>();
            for (int i = 0; i < serverIds.size(); i++)
            {
                final Remotesync.RemoteSyncItem stored = find(s.server, serverIds.get(i));
                if (stored != null && stored.getAccount().equals(accounts.get(i)) && stored.getItemType() == itemTypes.get(i))
                {
                    stored.setRead(isRead);
                    stored.setDeleted(isDeleted);
                    updated.add(stored);
                }
            }
            final Remotesync.ItemsUpdate answer = new Remotesync.ItemsUpdate(requestId, flag, serverIdsOf(updated, null));
            fire(s, h -> h.onUpdateItemsComplete(this, answer));
            for (final Session other : s.server.sessions)
            {
                final List<Long> ids = serverIdsOf(updated, other.accounts);
                if (!ids.isEmpty())
                {
                    fire(other, h -> h.onNotificationUpdates(this, new Remotesync.ItemsUpdate(0, flag, ids)));
                }
            }
            return requestId;
        }
    }

    private static List<Long> serverIdsOf(final List<Remotesync.RemoteSyncItem> items, final List<String> accounts)
    {
        final List<Long> ids = new ArrayList<>();
        for (final Remotesync.RemoteSyncItem item : items)
        {
            if (accounts == null || accounts.contains(item.getAccount()))
            {
                ids.add(item.getServerId());
            }
        }
        return ids;
    }

    private static Remotesync.RemoteSyncItem find(final Server server, final long serverId)
    {
        for (final Remotesync.RemoteSyncItem item : server.items)
        {
            if (item.getServerId() == serverId)
            {
                return item;
            }
        }
        return null;
    }

    /** The session if it is logged in to its server; otherwise it gets an error for the request. */
    private Session loggedIn(final int session, final long requestId)
    {
        final Session s = sessions.get(session);
        if (s != null && s.server == null)
        {
            fire(s, h -> h.onError(this, new Remotesync.ErrorEvent(requestId, "Not logged in to a sync server")));
            return null;
        }
        return s;
    }

    /** Every session logged in to the server that syncs the account is told, the sender included. */
    private void notify(final Server server, final String account, final EItemActionFlag flag, final Remotesync.RemoteSyncItem item)
    {
        for (final Session s : server.sessions)
        {
            if (s.accounts.contains(account))
            {
                final Remotesync.ItemUpdate event = new Remotesync.ItemUpdate(0, flag, new Remotesync.RemoteSyncItem(item));
                fire(s, h -> h.onNotificationUpdate(this, event));
            }
        }
    }

    private void setState(final Session s, final Remotesync.ConnectionState state)
    {
        s.state = state;
        fire(s, h -> h.onConnectionStateChanged(this, state));
    }

    private void fire(final Session s, final Consumer<SipRemoteSyncHandler> call)
    {
        phone.fire(Collections.singletonList(s.handler), call);
    }
}
