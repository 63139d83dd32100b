// Stand-in for the vendor SIP/XMPP SDK: call events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversation;

public interface SipConversationHandler
{
    void onNewConversation(SipConversation conversation);

    void onConversationStateChanged(SipConversation conversation, SipConversation.State state);

    void onConversationEnded(SipConversation conversation, int statusCode, String statusText);
}
