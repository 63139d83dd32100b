package com.lanvino.common.controller.im.remotestorage.xmppsync

/** Keeps the IM history in step with the XMPP server's archive; created at start-up. */
class XmppSyncModule
