package com.lanvino.common.util.im;

import com.lanvino.common.controller.im.BuddyKeyUtils;

/** A party of a conversation, by its buddy key. */
public class Participant
{
	private final String mKey;

	public Participant(String key) { mKey = key; }

	/** Its IM address, or null if the key names none. */
	public String getRemoteAddress() { return BuddyKeyUtils.INSTANCE.getImAdressFromNewBuddyKey(mKey); }
}
