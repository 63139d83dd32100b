// Stand-in for the vendor SIP/XMPP SDK: remote sync events of one session.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.pb.Remotesync;

public interface SipRemoteSyncHandler
{
    void onConnectionStateChanged(SipRemoteSyncApi api, Remotesync.ConnectionState state);

    void onSyncItemComplete(SipRemoteSyncApi api, Remotesync.ItemUpdate event);

    void onUpdateItemComplete(SipRemoteSyncApi api, Remotesync.ItemUpdate event);

    void onUpdateItemsComplete(SipRemoteSyncApi api, Remotesync.ItemsUpdate event);

    /** An item of a synced account was added or changed by any client, this one included. */
    void onNotificationUpdate(SipRemoteSyncApi api, Remotesync.ItemUpdate event);

    void onNotificationUpdates(SipRemoteSyncApi api, Remotesync.ItemsUpdate event);

    void onFetchRangeComplete(SipRemoteSyncApi api, Remotesync.FetchRangeComplete event);

    void onError(SipRemoteSyncApi api, Remotesync.ErrorEvent event);
}
