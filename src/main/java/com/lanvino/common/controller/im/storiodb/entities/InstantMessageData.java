/*
 * Holds one chat message record, built once through the nested builder. Conversation, text, time
 * and remote address are fixed at construction. Status, modification time, external id, delivery
 * and seen times, thread id and unique id can be changed later through setters as the message
 * moves between states. The id stays null until storage assigns it through setId.
 */
package com.lanvino.common.controller.im.storiodb.entities;

/**
 * A chat message. Status: 1 sending, 2 sent, 3 send failed, 4 delivered, 5 delivery failed, 6 seen,
 * 10 received. Times are in milliseconds since the epoch; its id is given when it is stored.
 */
public class InstantMessageData
{
	private Long mId;
	private final long mConversationId;
	private final String mMessage;
	private final long mTime;
	private final String mRemoteAddress;
	/**
	 * Mutable so the same object can follow a message from sending through delivery and seen
	 * without being rebuilt.
	 */
	private int mStatus;
	private long mModTime;
	private String mExternalId;
	private long mTimeDelivered;
	/**
	 * Seen time and unique id have no builder field, so a new message starts with 0 and null until
	 * their setters run.
	 */
	private long mTimeSeen;
	private String mXmppThreadId;
	private String mUniqueID;

	/**
	 * Fields the builder never set keep their defaults: null strings, 0 numbers, and status 0,
	 * which is none of the listed codes.
	 */
	private InstantMessageData(InstantMessageDataBuilder b)
	{
		mConversationId = b.mConversationId;
		mMessage = b.mMessage;
		mTime = b.mTime;
		mRemoteAddress = b.mRemoteAddress;
		mStatus = b.mStatus;
		mModTime = b.mModTime;
		mExternalId = b.mExternalId;
		mTimeDelivered = b.mTimeDelivered;
		mXmppThreadId = b.mXmppThreadId;
	}

	public Long getId() { return mId; }

	public void setId(Long id) { mId = id; }

	public long getConversationId() { return mConversationId; }

	public String getMessage() { return mMessage; }

	public String getRemoteAddress() { return mRemoteAddress; }

	public int getStatus() { return mStatus; }

	public void setStatus(int status) { mStatus = status; }

	public long getModTime() { return mModTime; }

	public void setModTime(long modTime) { mModTime = modTime; }

	public String getExternalId() { return mExternalId; }

	public void setExternalId(String externalId) { mExternalId = externalId; }

	public long getTimeDelivered() { return mTimeDelivered; }

	public void setTimeDelivered(long timeDelivered) { mTimeDelivered = timeDelivered; }

	public long getTimeSeen() { return mTimeSeen; }

	public void setTimeSeen(long timeSeen) { mTimeSeen = timeSeen; }

	public String getXmppThreadId() { return mXmppThreadId; }

	public void setXmppThreadId(String xmppThreadId) { mXmppThreadId = xmppThreadId; }

	public String getUniqueID() { return mUniqueID; }

	public void setUniqueID(String uniqueID) { mUniqueID = uniqueID; }

	/**
	 * Setters chain by returning the builder, and each create call builds a new message from the
	 * builder's current values.
	 */
	public static class InstantMessageDataBuilder
	{
		private long mConversationId;
		private String mMessage;
		private long mTime;
		private String mRemoteAddress;
		private int mStatus;
		private long mModTime;
		private String mExternalId;
		private long mTimeDelivered;
		private String mXmppThreadId;

		public InstantMessageDataBuilder setConversationId(long conversationId) { mConversationId = conversationId; return this; }

		public InstantMessageDataBuilder setMessage(String message) { mMessage = message; return this; }

		public InstantMessageDataBuilder setTime(long time) { mTime = time; return this; }

		public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) { mRemoteAddress = remoteAddress; return this; }

		public InstantMessageDataBuilder setStatus(int status) { mStatus = status; return this; }

		public InstantMessageDataBuilder setModTime(long modTime) { mModTime = modTime; return this; }

		public InstantMessageDataBuilder setExternalId(String externalId) { mExternalId = externalId; return this; }

		public InstantMessageDataBuilder setTimeDelivered(long timeDelivered) { mTimeDelivered = timeDelivered; return this; }

		public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) { mXmppThreadId = xmppThreadId; return this; }

		public InstantMessageData createInstantMessageData() { return new InstantMessageData(this); }
	}
}
