// Stand-in for the vendor SIP/XMPP SDK: SIP account events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account;

public interface SipAccountHandler
{
    /** The account's mailbox told its message counts (a message-waiting notification). */
    void onMessageWaitingEvent(SipAccount account, Account.MessageWaitingEvent event);
}
