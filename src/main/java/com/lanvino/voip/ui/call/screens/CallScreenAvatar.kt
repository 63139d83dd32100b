package com.lanvino.voip.ui.call.screens

/** What the call screen shows for the other party: a name, or empty when there is no call. */
data class CallScreenAvatar(val name: String)
