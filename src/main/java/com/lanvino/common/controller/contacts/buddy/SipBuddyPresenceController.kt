package com.lanvino.common.controller.contacts.buddy

/** Presence of the SIP accounts' buddies; created at start-up. */
class SipBuddyPresenceController
