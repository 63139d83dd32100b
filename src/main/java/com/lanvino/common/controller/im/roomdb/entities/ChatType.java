package com.lanvino.common.controller.im.roomdb.entities;

/** The kinds of conversation, by the type id a conversation stores. */
public enum ChatType
{
	XMPP(1);

	private final int mTypeId;

	ChatType(int typeId) { mTypeId = typeId; }

	public int getTypeId() { return mTypeId; }
}
