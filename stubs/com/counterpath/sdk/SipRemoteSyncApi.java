// Stand-in for the vendor SIP/XMPP SDK: the remote sync module of a phone and its flags.
package com.counterpath.sdk;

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
        CALL_HISTORY_CALL_TYPE_DELETED
    }

    private SipRemoteSyncApi()
    {
    }

    public static synchronized SipRemoteSyncApi get(final SipPhone phone)
    {
        if (phone.remoteSyncApi == null)
        {
            phone.remoteSyncApi = new SipRemoteSyncApi();
        }
        return phone.remoteSyncApi;
    }
}
