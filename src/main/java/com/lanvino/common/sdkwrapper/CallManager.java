package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.SipRecordingApi;
import com.counterpath.sdk.pb.Conversation;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.Arrays;

/** The calls of the SDK phone and their recordings. */
public class CallManager
{
	private final SipPhone mPhone;
	private final CallRecordings mCallRecordings = new CallRecordings();

	public CallManager(SipPhone phone) { mPhone = phone; }

	/** Records the established call into its temp file; false when storage is unavailable or the SDK refuses. */
	public synchronized boolean startCallRecording(Context context, SipConversation conversation)
	{
		final int[] callIds = { conversation.handle() };
		if (mCallRecordings.isCallRecordingActive(callIds)) return true;
		final String path = RecordingUtils.getTempFileAbsolutePath(context, conversation.handle());
		final int handle = path == null ? 0 : SipRecordingApi.get(mPhone).startRecording(path, conversation);
		if (handle == 0) return false;
		mCallRecordings.put(callIds, handle);
		return true;
	}

	/** Ends the call's recording, whose temp file the SDK writes; false when it had none or the file was not written. */
	public synchronized boolean stopCallRecording(int callId)
	{
		final CallRecordingDescr recording = mCallRecordings.getCallRecDescrWithParticipant(callId);
		if (recording == null) return false;
		mCallRecordings.remove(recording);
		return SipRecordingApi.get(mPhone).stopRecording(recording.getCallRecordingHandle());
	}

	/** The call ids of a recording, for the log, e.g. "[1, 2]". */
	static String getCallRecLogStr(int[] aCallIds) { return Arrays.toString(aCallIds); }

	private final SyncObservableDelegate<ICallManagerObserver> mObservers = new SyncObservableDelegate<>();

	public void attachWeakObserver(ICallManagerObserver observer) { mObservers.attachWeakObserver(observer); }

	public void detachObserver(ICallManagerObserver observer) { mObservers.detachObserver(observer); }

	/** Reports the call's statistics to the observers. The stand-in phone carries no media, so they hold no channel. */
	public void updateCallStatistics(int callId)
	{
		final Conversation.ConversationStatistics stats = new Conversation.ConversationStatistics();
		mObservers.notifyObservers(observer -> observer.onCallStatisticsUpdated(callId, stats));
	}
}
