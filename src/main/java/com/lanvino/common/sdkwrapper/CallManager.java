package com.lanvino.common.sdkwrapper;

import com.counterpath.sdk.pb.Conversation;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.Arrays;

/** The calls of the SDK phone. */
public class CallManager
{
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
