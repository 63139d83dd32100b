package com.lanvino.common.controller.im.remotestorage.xmppsync.converters

/** The stanza id in a message id: a remote-sync id "<thread>:<stanza>" gives its last part, a plain id itself. */
fun getStanzaFromMessageID(messageId: String) = messageId.substringAfterLast(':')
