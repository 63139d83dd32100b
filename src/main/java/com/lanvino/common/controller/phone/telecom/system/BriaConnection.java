/*
 * Represents one call to Android Telecom and passes the call-control callbacks Telecom makes on it
 * to a listener, tagging each with this connection so that one listener can serve many calls. The
 * listener is held only through a weak reference, so whoever creates the connection must keep it
 * reachable elsewhere. Callbacks for abort, deflect, RTT, separate, post-dial, external pull, call
 * events, handover and extras are only logged with the call id and go no further.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;

import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

/**
 * Implements Connection.
 */
public class BriaConnection extends Connection {

    /**
     * The call id is only a tag for logs and for the listener to tell connections apart; nothing
     * here checks that it is unique.
     */
    public BriaConnection(int aCallId, IBriaConnectionListener aListener) {
        Log.d("Ctor - call id: " + aCallId);
        mCallId = aCallId;
        mListener = new WeakReference<>(aListener);
    }

    public int getCallId() {
        return mCallId;
    }

    /**
     * Replacing the id after construction changes what every later callback logs, since each one
     * reads the field at call time.
     */
    public void setCallId(int aCallId) {
        mCallId = aCallId;
    }

    /**
     * Masks the property bits with the self-managed flag; the AND leaves that single bit when it
     * is set, whatever other properties are present, so the result is true exactly when the flag
     * is on.
     */
    public boolean isSelfManaged() {
        return ((getConnectionProperties() & Connection.PROPERTY_SELF_MANAGED)
                == Connection.PROPERTY_SELF_MANAGED);
    }

    @Override
    public void onShowIncomingCallUi() {
        Log.i("onShowIncomingCallUi - call id: " + mCallId);
        mListener.get().onShowIncomingCallUi(this);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState aState) {
        Log.i("onCallAudioStateChanged - call id: " + mCallId + ", state: " + aState.toString());
        mListener.get().onCallAudioStateChanged(this, aState);
    }

    @Override
    public void onAbort() {
        Log.i("onAbort - call id: " + mCallId);
    }

    @Override
    public void onAnswer(int aVideoState) {
        Log.i("onAnswer - call id: " + mCallId + ", video state: " + aVideoState);
        mListener.get().onAnswer(this, aVideoState);
    }

    @Override
    public void onDeflect(Uri aAddress) {
        Log.i("onDeflect - call id: " + mCallId + ", address: " + aAddress);
    }

    @Override
    public void onReject() {
        Log.i("onReject - call id: " + mCallId);
        mListener.get().onReject(this);
    }

    /**
     * The reply text is logged only; the listener receives the same call as a plain reject, so it
     * cannot tell the two apart.
     */
    @Override
    public void onReject(String aReplyMessage) {
        Log.i("onReject - call id: " + mCallId + ", reply message: " + aReplyMessage);
        mListener.get().onReject(this);
    }

    @Override
    public void onDisconnect() {
        Log.i("onDisconnect - call id: " + mCallId);
        mListener.get().onDisconnect(this);
    }

    @Override
    public void onPlayDtmfTone(char aTone) {
        Log.d("onPlayDtmfTone - call id: " + mCallId + ", tone: " + aTone);
        mListener.get().onPlayDtmfTone(this, aTone);
    }

    @Override
    public void onStopDtmfTone() {
        Log.d("onStopDtmfTone - call id: " + mCallId);
        mListener.get().onStopDtmfTone(this);
    }

    @Override
    public void onSilence() {
        Log.i("onSilence - call id: " + mCallId);
        mListener.get().onSilence(this);
    }

    @Override
    public void onStartRtt(RttTextStream aRttTextStream) {
        Log.d("onStartRtt - call id: " + mCallId);
    }

    @Override
    public void onStopRtt() {
        Log.d("onStopRtt - call id: " + mCallId);
    }

    @Override
    public void handleRttUpgradeResponse(RttTextStream aRttTextStream) {
        Log.d("handleRttUpgradeResponse - call id: " + mCallId);
    }

    @Override
    public void onStateChanged(int aState) {
        // stateToString is Connection's static helper that turns the state constant into a
        // readable name for the log; the listener still gets the raw int.
        Log.i("onStateChanged - call id: " + mCallId + ", state: " + stateToString(aState));
        mListener.get().onStateChanged(this, aState);
    }

    @Override
    public void onHold() {
        Log.i("onHold - call id: " + mCallId);
        mListener.get().onHold(this);
    }

    @Override
    public void onUnhold() {
        Log.i("onUnhold - call id: " + mCallId);
        mListener.get().onUnhold(this);
    }

    @Override
    public void onSeparate() {
        Log.d("onSeparate - call id: " + mCallId);
    }

    @Override
    public void onPostDialContinue(boolean aProceed) {
        Log.d("onPostDialContinue - call id: " + mCallId);
    }

    @Override
    public void onPullExternalCall() {
        Log.d("onPullExternalCall - call id: " + mCallId);
    }

    @Override
    public void onCallEvent(String aEvent, Bundle aExtras) {
        Log.i("onCallEvent - call id: " + mCallId + ", event: " + aEvent);
    }

    @Override
    public void onHandoverComplete() {
        Log.d("onHandoverComplete - call id: " + mCallId);
    }

    @Override
    public void onExtrasChanged(Bundle aExtras) {
        Log.d("onExtrasChanged - call id: " + mCallId);
    }

    private int mCallId;
    /**
     * Final, so the listener cannot be swapped after construction; only its weak target can be
     * cleared.
     */
    private final WeakReference<IBriaConnectionListener> mListener;
}
