package com.lanvino.common.sdkwrapper;

import java.util.Arrays;

/** The calls of the SDK phone. */
public class CallManager
{
	/** The call ids of a recording, for the log, e.g. "[1, 2]". */
	static String getCallRecLogStr(int[] aCallIds) { return Arrays.toString(aCallIds); }
}
