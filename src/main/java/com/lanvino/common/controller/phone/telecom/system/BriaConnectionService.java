/*
 * Acts as the Telecom connection service and hands the creation of incoming and outgoing calls to
 * a listener owned by the app's telecom framework, which it reaches through BriaGraph's phone
 * controller. On creation it starts the app's controllers service if none is running, then may
 * wait for the framework before caching its listener in a weak reference. Each later callback gets
 * the listener through getListener, which looks it up again if onCreate cached none. When no
 * listener is available, creation returns a failed connection with an ERROR cause and failure
 * reports are dropped, while handover, conference and remote callbacks are only logged.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.content.Intent;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;

import com.lanvino.common.controller.phone.telecom.ITelecomFramework;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

public class BriaConnectionService extends ConnectionService {

    @Override
    public void onCreate() {
        Log.d("onCreate");
        // A non-null ControllersService.get() is taken to mean the app service is already running,
        // which decides both whether to launch it and whether to wait below.
        boolean controllersServiceAlreadyActive = (ControllersService.get()!=null);
        if (!controllersServiceAlreadyActive) {
            Log.i("onCreate - Launching application service");
            Intent serviceIntent = new Intent(this,
                    ModuleClassFinder.instance.getServiceClass());
            // The extra records that this launch came from this service.
            serviceIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaConnectionService");
            AndroidUtils.startServiceCompat(this, serviceIntent, "BriaConnectionService");
        }
        ITelecomFramework telFmk = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
        // Polls up to 100 times at 200 ms intervals, so onCreate can block for about 20 seconds.
        // A service started just now cannot run before onCreate returns, so then there is no wait.
        int waitLeft = controllersServiceAlreadyActive ? 100 : 0;
        // The post-decrement compares before subtracting, so a start value of 100 allows exactly
        // 100 sleeps, and a start value of 0 skips the loop.
        while (telFmk == null && waitLeft-- > 0) {
            // wait for controllers service to start and create telecom framework.
            try {
                Log.i("onCreate - Waiting for application service...");
                // Sleeping blocks the thread running onCreate; an interrupt is swallowed and the
                // loop simply polls again.
                Thread.sleep(200L);
            } catch (InterruptedException aE) {
                // Ignore exception
            }
            telFmk = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
        }
        // If the framework never appears, mListener stays null and the callbacks look it up again.
        if (telFmk != null) {
            mListener = new WeakReference<IBriaConnectionServiceListener>(
                    telFmk.getServiceListener());
        }
        else {
            Log.e("onCreate - Telecom framework is not available");
        }
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy");
    }

    @Override
    public Connection onCreateIncomingConnection(
            final PhoneAccountHandle connectionManagerPhoneAccount,
            final ConnectionRequest request) {
        Log.i("onCreateIncomingConnection - " + request.toString());
        IBriaConnectionServiceListener listener = getListener();
        // Without a listener the call is refused as a failed connection carrying an ERROR
        // disconnect cause; otherwise the listener builds and returns the Connection.
        return listener == null ? Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR)) : listener.onCreateIncomingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreateIncomingConnectionFailed(
            final PhoneAccountHandle connectionManagerPhoneAccount,
            final ConnectionRequest request) {
        Log.w("onCreateIncomingConnectionFailed - " + request.toString());
        IBriaConnectionServiceListener listener = getListener();
        // Failure reports are passed on only when a listener exists; otherwise the log line above
        // is their only trace.
        if (listener != null) listener.
                onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingConnection(
            final PhoneAccountHandle connectionManagerPhoneAccount,
            final ConnectionRequest request) {
        Log.i("onCreateOutgoingConnection - " + request.toString());
        IBriaConnectionServiceListener listener = getListener();
        // Outgoing calls follow the same rule as incoming ones: the listener builds the
        // connection, or an ERROR failed connection is returned when there is no listener.
        return listener == null ? Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR)) : listener.
                onCreateOutgoingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(
            final PhoneAccountHandle connectionManagerPhoneAccount,
            final ConnectionRequest request) {
        Log.w("onCreateOutgoingConnectionFailed - " + request.toString());
        IBriaConnectionServiceListener listener = getListener();
        if (listener != null) listener.
                onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateIncomingHandoverConnection(
            final PhoneAccountHandle fromPhoneAccountHandle,
            final ConnectionRequest request) {
        Log.d("onCreateIncomingHandoverConnection");
        // Handover requests are not passed to the listener; null is returned for them.
        return null;
    }

    @Override
    public Connection onCreateOutgoingHandoverConnection(
            final PhoneAccountHandle fromPhoneAccountHandle,
            final ConnectionRequest request) {
        Log.d("onCreateOutgoingHandoverConnection");
        return null;
    }

    @Override
    public void onHandoverFailed(final ConnectionRequest request, final int error) {
        Log.d("onHandoverFailed");
    }

    @Override
    public void onConference(final Connection connection1, final Connection connection2) {
        Log.d("onConference");
    }

    @Override
    public void onRemoteConferenceAdded(final RemoteConference conference) {
        Log.d("onRemoteConferenceAdded");
    }

    @Override
    public void onRemoteExistingConnectionAdded(final RemoteConnection connection) {
        Log.d("onRemoteExistingConnectionAdded");
    }

    @Override
    public void onConnectionServiceFocusLost() {
        Log.d("onConnectionServiceFocusLost");
        // Focus is given back to Telecom at once, with no call handling done first.
        connectionServiceFocusReleased();
    }

    @Override
    public void onConnectionServiceFocusGained() {
        Log.d("onConnectionServiceFocusGained");
    }

    /**
     * The framework's listener, looked up again while onCreate found none; null while the framework
     * is not available, when the connection fails.
     */
    private IBriaConnectionServiceListener getListener() {
        if (mListener == null) {
            ITelecomFramework telFmk = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
            if (telFmk != null) {
                mListener = new WeakReference<IBriaConnectionServiceListener>(
                        telFmk.getServiceListener());
            }
        }
        // Once mListener is set it is not looked up again, so if its target has been cleared this
        // returns null and callers take their no-listener paths.
        return mListener == null ? null : mListener.get();
    }

    /**
     * Written by onCreate or getListener and read by every creation callback; null until the
     * framework's listener has been found.
     */
    private WeakReference<IBriaConnectionServiceListener> mListener;
}
