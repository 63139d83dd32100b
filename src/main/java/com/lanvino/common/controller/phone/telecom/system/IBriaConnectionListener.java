/*
 * A BriaConnection forwards the telecom framework's requests here, passing itself first.
 * SystemTelecomFramework acts on the SIP call whose id the connection carries.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.telecom.CallAudioState;

/** Receives what the system's telecom framework asks of a BriaConnection. */
public interface IBriaConnectionListener
{
	void onShowIncomingCallUi(BriaConnection connection);

	void onCallAudioStateChanged(BriaConnection connection, CallAudioState state);

	/**
	 * SystemTelecomFramework ignores videoState and answers by call id alone.
	 */
	void onAnswer(BriaConnection connection, int videoState);

	void onReject(BriaConnection connection);

	void onDisconnect(BriaConnection connection);

	void onPlayDtmfTone(BriaConnection connection, char tone);

	void onStopDtmfTone(BriaConnection connection);

	void onSilence(BriaConnection connection);

	/**
	 * The state is a raw Connection state int, and SystemTelecomFramework only logs it.
	 */
	void onStateChanged(BriaConnection connection, int state);

	void onHold(BriaConnection connection);

	void onUnhold(BriaConnection connection);
}
