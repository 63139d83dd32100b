package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** A message for the log: its length, not its text. */
fun getObfuscatedText(message: InstantMessageData) = "<${message.message?.length ?: 0} chars>"
