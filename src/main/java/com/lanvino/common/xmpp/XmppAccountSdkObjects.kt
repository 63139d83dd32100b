package com.lanvino.common.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppPush

/** The SDK objects of one XMPP account. */
class XmppAccountSdkObjects(val xmppAccount: XmppAccount?, val xmppPush: XmppPush?)
