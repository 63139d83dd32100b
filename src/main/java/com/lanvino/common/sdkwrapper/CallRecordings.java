/*
 * Keeps the list of active call recordings, each a CallRecordingDescr built from one or two call
 * ids and a recording handle. Every lookup scans the list in insertion order and returns the first
 * match. Matching is either exact on the id set, with the order of the two ids ignored, or by any
 * participating id. put uses the exact lookup to refuse duplicates, so recordings that share a
 * single call id can exist side by side.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
* Describes current active (ongoing and paused) call recordings
*/
class CallRecordings 
{
	private static final String  LOG_TAG = "CallRecordings";
	/**
	 * Can hold entries that share a call id, since only exact id sets are refused.
	 */
	private final ArrayList<CallRecordingDescr> mCallRecordingArr = new ArrayList<>(); // array containing info of current call recordings

	/*package*/ boolean isPartOfActiveCallRecording(int aCallId) { return getCallRecDescrWithParticipant(aCallId) != null; };
	/*package*/ boolean isCallRecordingActive(int[] aCallIds) { return getCallRecDescr(aCallIds) != null; }
	/**
	 * An id set with no recording reports false, the same as a recording that is running.
	 */
	public boolean isCallRecordingPaused(int[] aCallIds) 
	{ 
		CallRecordingDescr callRecording = getCallRecDescr(aCallIds);
		if (null == callRecording)
			return false;
		return callRecording.isCallRecordingPaused();
	}
	
	/**
	 * The duplicate check ignores order, so after put([1,2]) a later put([2,1]) is only logged.
	 */
	void put(int[] aCallIds, int aRecHandle)
	{
		if (isCallRecordingActive(aCallIds))
		{
			Log.w(LOG_TAG, "callRec: unexpected case: callRecording for callIds="+CallManager.getCallRecLogStr(aCallIds)+" is already in active state.");
			return;
		}
		mCallRecordingArr.add(new CallRecordingDescr(aCallIds, aRecHandle));
	}
	public void remove(CallRecordingDescr aCallRecDescr) 
	{
		// CallRecordingDescr does not override equals, so only the very instance returned by a
		// getter gets removed.
		if (!mCallRecordingArr.remove(aCallRecDescr))
			Log.w(LOG_TAG, "callRec: CallRecordings::remove(): CallRecording is not removed: "+aCallRecDescr.dump());
	}
	int size() { return mCallRecordingArr.size(); }
	public void removeAllCallRecDescr() { mCallRecordingArr.clear(); }
	
	/**
	 * For records [5,-1] and [5,7] added in that order, a lookup of 5 returns [5,-1].
	 */
	public CallRecordingDescr getCallRecDescrWithParticipant(int aCallId) // returns any match!
	{
		for (int i=0; i<mCallRecordingArr.size(); i++)
		{
			CallRecordingDescr callRecDescr = mCallRecordingArr.get(i);
			if (callRecDescr.doesParticipate(aCallId))
			{
				return callRecDescr;
			}
		}
		return null;
	}
	/**
	 * One-call records keep -1 as their second id, so they are skipped. With [5,-1] and [5,7]
	 * stored, a lookup of 5 returns [5,7].
	 */
	public CallRecordingDescr getCallRecDescrWithTwoAudioStreams(int aCallId) 
	{ 
		for (int i=0; i<mCallRecordingArr.size(); i++)
		{
			CallRecordingDescr callRecDescr = mCallRecordingArr.get(i);
			if (	(callRecDescr.getCallId1() != -1) && 
					(callRecDescr.getCallId2() != -1) &&
					(callRecDescr.doesParticipate(aCallId)) )
			{
				return callRecDescr;
			}
		}
		return null;
	} 

	/**
	 * Expects one or two ids; any other length logs an error in doesMatchExactly and matches
	 * nothing.
	 */
	public CallRecordingDescr getCallRecDescr(int[] aCallIds)
	{
		for (int i=0; i<mCallRecordingArr.size(); i++)
		{
			CallRecordingDescr callRecDescr = mCallRecordingArr.get(i);
			if (callRecDescr.doesMatchExactly(aCallIds))
			{
				return callRecDescr;
			}
		}
		return null;
	}
	
	/**
	 * Valid indexes run from 0 to size()-1; any other index throws.
	 */
	public CallRecordingDescr getAtIndex(int index) { return mCallRecordingArr.get(index); }
	
	public String dump()
	{
		StringBuilder strBuilder = new StringBuilder("callRec: callRecordings dump (" + mCallRecordingArr.size() + " items) :");
		for (int i=0; i<mCallRecordingArr.size(); i++)
		{
			CallRecordingDescr seenDescr = mCallRecordingArr.get(i);
			String seenDescrStr = seenDescr.dump();
			strBuilder.append("\n *callRec:").append(seenDescrStr);
		}
		return strBuilder.toString();
	}
}
