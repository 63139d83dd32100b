// Stand-in for the vendor SIP/XMPP SDK: remote sync messages.
package com.counterpath.sdk.pb;

import com.counterpath.sdk.SipRemoteSyncApi;

import java.util.List;

public final class Remotesync
{
    /** Unauthorized: the socket is open and the login not yet accepted. */
    public enum ConnectionState { Disconnected, Connecting, Unauthorized, Connected }

    public static final class ClientDeviceInfo
    {
        private String clientDeviceHash;
        private String clientDeviceName;
        private String clientDevicePlatform;

        public String getClientDeviceHash() { return clientDeviceHash; }
        public void setClientDeviceHash(String hash) { this.clientDeviceHash = hash; }
        public String getClientDeviceName() { return clientDeviceName; }
        public void setClientDeviceName(String name) { this.clientDeviceName = name; }
        public String getClientDevicePlatform() { return clientDevicePlatform; }
        public void setClientDevicePlatform(String platform) { this.clientDevicePlatform = platform; }
    }

    /** A synced item; serverId is 0 until the server stores it, state holds the history bits. */
    public static final class RemoteSyncItem
    {
        private long serverId;
        private String clientId;
        private String account;
        private int itemType;
        private int state;
        private String remoteAddress;
        private String remoteName;
        private long timestamp;
        private int duration;
        private boolean read;
        private boolean deleted;
        private String clientDeviceHash;

        public RemoteSyncItem() {}

        public RemoteSyncItem(RemoteSyncItem o)
        {
            serverId = o.serverId; clientId = o.clientId; account = o.account; itemType = o.itemType;
            state = o.state; remoteAddress = o.remoteAddress; remoteName = o.remoteName; timestamp = o.timestamp;
            duration = o.duration; read = o.read; deleted = o.deleted; clientDeviceHash = o.clientDeviceHash;
        }

        public long getServerId() { return serverId; }
        public void setServerId(long serverId) { this.serverId = serverId; }
        public String getClientId() { return clientId; }
        public void setClientId(String clientId) { this.clientId = clientId; }
        public String getAccount() { return account; }
        public void setAccount(String account) { this.account = account; }
        public int getItemType() { return itemType; }
        public void setItemType(int itemType) { this.itemType = itemType; }
        public int getState() { return state; }
        public void setState(int state) { this.state = state; }
        public String getRemoteAddress() { return remoteAddress; }
        public void setRemoteAddress(String address) { this.remoteAddress = address; }
        public String getRemoteName() { return remoteName; }
        public void setRemoteName(String name) { this.remoteName = name; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
        public int getDuration() { return duration; }
        public void setDuration(int seconds) { this.duration = seconds; }
        public boolean isRead() { return read; }
        public void setRead(boolean read) { this.read = read; }
        public boolean isDeleted() { return deleted; }
        public void setDeleted(boolean deleted) { this.deleted = deleted; }
        public String getClientDeviceHash() { return clientDeviceHash; }
        public void setClientDeviceHash(String hash) { this.clientDeviceHash = hash; }
    }

    /** What the server did with one item; requestId is 0 for notifications. */
    public static final class ItemUpdate
    {
        private final long requestId;
        private final SipRemoteSyncApi.EItemActionFlag actionFlag;
        private final RemoteSyncItem item;

        public ItemUpdate(long requestId, SipRemoteSyncApi.EItemActionFlag actionFlag, RemoteSyncItem item)
        {
            this.requestId = requestId;
            this.actionFlag = actionFlag;
            this.item = item;
        }

        public long getRequestId() { return requestId; }
        public SipRemoteSyncApi.EItemActionFlag getActionFlag() { return actionFlag; }
        public RemoteSyncItem getItem() { return item; }
    }

    /** What the server did with several items, by server id. */
    public static final class ItemsUpdate
    {
        private final long requestId;
        private final SipRemoteSyncApi.EItemActionFlag actionFlag;
        private final List<Long> serverIds;

        public ItemsUpdate(long requestId, SipRemoteSyncApi.EItemActionFlag actionFlag, List<Long> serverIds)
        {
            this.requestId = requestId;
            this.actionFlag = actionFlag;
            this.serverIds = serverIds;
        }

        public long getRequestId() { return requestId; }
        public SipRemoteSyncApi.EItemActionFlag getActionFlag() { return actionFlag; }
        public List<Long> getServerIds() { return serverIds; }
    }

    /** The items of an account, deleted ones included, and the server's clock when they were read. */
    public static final class FetchRangeComplete
    {
        private final long requestId;
        private final List<RemoteSyncItem> items;
        private final long serverTimestamp;

        public FetchRangeComplete(long requestId, List<RemoteSyncItem> items, long serverTimestamp)
        {
            this.requestId = requestId;
            this.items = items;
            this.serverTimestamp = serverTimestamp;
        }

        public long getRequestId() { return requestId; }
        public List<RemoteSyncItem> getItems() { return items; }
        public long getServerTimestamp() { return serverTimestamp; }
    }

    public static final class ErrorEvent
    {
        private final long requestId;
        private final String message;

        public ErrorEvent(long requestId, String message)
        {
            this.requestId = requestId;
            this.message = message;
        }

        public long getRequestId() { return requestId; }
        public String getMessage() { return message; }
    }
}
