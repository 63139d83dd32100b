package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;

/**
* Description of call recording to be stored and managed in CallManager layer.
*/
class CallRecordingDescr 
{
	private static final String LOG_TAG = "CallRecordingDescr";
	private int mCallId1; // in case of one-to-one call, there is only one CallId. In case of conference call that is set up by one client, there are 2 CallIds of the (two) streams that are to be recorded. 
	/**
	 * -1 means there is no second stream, as in a one-to-one call.
	 */
	private int mCallId2 = -1; 
	
	private final int mCallRecordingHandle;
	private boolean mbCallRecordingPaused; 
	/**
	 * Starts true, so a pause recorded without clearing this flag allows automatic resume.
	 */
	private boolean mbPausedSoAutoResumeIsPossible = true; // when false, a paused recording cannot be resumed automatically

	/*package*/ CallRecordingDescr(int[] aCallIds, int aRecHandle) 
	{
		// aCallIds needs at least one entry. Only a length of exactly 2 fills the second id; any
		// other length keeps -1 and ignores extra entries.
		mCallId1 = aCallIds[0];
		mCallId2 = (aCallIds.length == 2) ? aCallIds[1] : -1;
		mCallRecordingHandle = aRecHandle;
		mbCallRecordingPaused = false;
	}
	
	/*package*/ void setCallId2(int aCallId) { mCallId2 = aCallId; }
	/*package*/ boolean isCallRecordingPaused() { return (mCallRecordingHandle != 0) && mbCallRecordingPaused; }
	/*package*/ boolean isAutomaticResumePossible() { return mbCallRecordingPaused && mbPausedSoAutoResumeIsPossible; }
	/*package*/ int getCallRecordingHandle() { return mCallRecordingHandle; } 
	/*package*/ void setCallRecordingPaused(boolean aCallRecordingIsPaused, boolean abPausedSoAutomaticResumeIsPossible) 
	{
		// Both flags are always set together, so each caller decides resumability again on every
		// pause or resume.
		mbCallRecordingPaused = aCallRecordingIsPaused;
		mbPausedSoAutoResumeIsPossible = abPausedSoAutomaticResumeIsPossible;
	}
	/*package*/ int getCallId1() { return mCallId1; }
	/*package*/ int getCallId2() { return mCallId2; }
	
	/*package*/ boolean doesParticipate(int aCallId)
	{
		// An argument of -1 matches every one-to-one recording, because their second id is -1.
		return (mCallId1 == aCallId) || (mCallId2 == aCallId);
	}
	/*package*/ boolean doesMatchExactly(int[] aCallIds)
	{
		// Pairs match in either order: [5,7] matches a stored 7,5. A single id matches only a
		// recording with no second id.
		if (aCallIds.length == 2)
			return ( (mCallId1 == aCallIds[0]) && (mCallId2 == aCallIds[1]) )	||
					( (mCallId1 == aCallIds[1]) && (mCallId2 == aCallIds[0]) );
		else
		if (aCallIds.length == 1)
		{
			return ((mCallId1 == aCallIds[0]) && (mCallId2 == -1));
		}
		else
		{
			Log.e(LOG_TAG, "callRec: unexpected case in doesMatch(): aCallIds.length="+aCallIds.length);
			return false;
		}
	}
	/*package*/ String dump() { return String.format("callId1=%d callId2=%d paused=%b handle=%d", mCallId1, mCallId2, mbCallRecordingPaused, mCallRecordingHandle); }
	/*package*/ String dumpCallIds() { return String.format("[%d,%d]", mCallId1, mCallId2); }
}
