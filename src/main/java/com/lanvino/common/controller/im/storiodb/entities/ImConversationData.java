/*
 * Holds one stored conversation record, built once through the nested builder, which copies its
 * fields into final fields. Only the id and the deleted flag change afterwards. The id stays null
 * until storage assigns it through setId, and deleted starts false because the builder has no such
 * field. isXmpp compares the stored integer type with the type id of ChatType.XMPP.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

/** A conversation with one remote party; its id is given when it is stored. */
public class ImConversationData
{
	private Long mId;
	private final String mAccountId;
	private final String mDisplayName;
	private final long mModTime;
	private final int mType;
	private final String mParticipants;
	private final String mRemoteKey;
	private boolean mDeleted;

	/**
	 * Builder strings left unset stay null here, and modTime and type stay 0.
	 */
	private ImConversationData(ImConversationDataBuilder b)
	{
		mAccountId = b.mAccountId;
		mDisplayName = b.mDisplayName;
		mModTime = b.mModTime;
		mType = b.mType;
		mParticipants = b.mParticipants;
		mRemoteKey = b.mRemoteKey;
	}

	public Long getId() { return mId; }

	public void setId(Long id) { mId = id; }

	public String getAccountId() { return mAccountId; }

	public int getType() { return mType; }

	public String getRemoteKey() { return mRemoteKey; }

	/**
	 * A builder that never called setType leaves type 0, so the conversation is not XMPP.
	 */
	public boolean isXmpp() { return mType == ChatType.XMPP.getTypeId(); }

	public boolean isDeleted() { return mDeleted; }

	public void setDeleted(boolean deleted) { mDeleted = deleted; }

	/**
	 * Each setter returns the builder so calls chain, and createImConversationData can be called
	 * more than once, giving separate objects.
	 */
	public static class ImConversationDataBuilder
	{
		private String mAccountId;
		private String mDisplayName;
		private long mModTime;
		private int mType;
		private String mParticipants;
		private String mRemoteKey;

		public ImConversationDataBuilder setAccountId(String accountId) { mAccountId = accountId; return this; }

		public ImConversationDataBuilder setDisplayName(String displayName) { mDisplayName = displayName; return this; }

		public ImConversationDataBuilder setModTime(long modTime) { mModTime = modTime; return this; }

		public ImConversationDataBuilder setType(int type) { mType = type; return this; }

		public ImConversationDataBuilder setParticipants(String participants) { mParticipants = participants; return this; }

		public ImConversationDataBuilder setRemoteKey(String remoteKey) { mRemoteKey = remoteKey; return this; }

		public ImConversationData createImConversationData() { return new ImConversationData(this); }
	}
}
