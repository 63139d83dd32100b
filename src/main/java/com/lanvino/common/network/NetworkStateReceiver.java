/*
 * Tracks the device's connectivity as a network type. It reads the active network once when built,
 * then registers itself for connectivity broadcasts and reads the type again on each one. A type
 * that differs from the stored one replaces it and is published to subscribers.
 * getActiveNetworkEvent gives the current state at any time, while the flowables carry only
 * changes made after subscription.
 */
package com.lanvino.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

/** Follows the device's connectivity: the active network now, and an event each time its type changes. */
public class NetworkStateReceiver extends BroadcastReceiver
{
	public enum ENetworkType { NONE, WIFI, MOBILE, OTHER }

	public static class NetworkEvent
	{
		public final boolean hasNetwork;
		private final ENetworkType mNetworkType;

		public NetworkEvent(ENetworkType networkType)
		{
			mNetworkType = networkType;
			// hasNetwork is fixed at construction, and only NONE counts as no network.
			hasNetwork = networkType != ENetworkType.NONE;
		}

		public ENetworkType getNetworkType() { return mNetworkType; }
	}

	private final ConnectivityManager mConnectivityManager;
	private final PublishProcessor<NetworkEvent> mNetworkEvents = PublishProcessor.create();
	private volatile NetworkEvent mActiveNetworkEvent;

	public NetworkStateReceiver(Context context)
	{
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first read comes before registration, so mActiveNetworkEvent is already non-null
		// when onReceive first compares against it.
		mActiveNetworkEvent = readNetworkEvent();
		ContextCompat.registerReceiver(context, this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkEvent event = readNetworkEvent();
		// Only the types are compared. For example, WIFI to WIFI after a reconnect emits nothing,
		// while WIFI to MOBILE emits MOBILE.
		if (event.getNetworkType() != mActiveNetworkEvent.getNetworkType()) {
			mActiveNetworkEvent = event;
			mNetworkEvents.onNext(event);
		}
	}

	private NetworkEvent readNetworkEvent()
	{
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as NONE.
		if (info == null || !info.isConnected()) return new NetworkEvent(ENetworkType.NONE);
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI: return new NetworkEvent(ENetworkType.WIFI);
			case ConnectivityManager.TYPE_MOBILE: return new NetworkEvent(ENetworkType.MOBILE);
			default: return new NetworkEvent(ENetworkType.OTHER);
		}
	}

	public NetworkEvent getActiveNetworkEvent() { return mActiveNetworkEvent; }

	/**
	 * PublishProcessor replays nothing. onBackpressureLatest keeps only the newest event for a
	 * slow subscriber.
	 */
	public Flowable<NetworkEvent> getNetworkEventFlowable() { return mNetworkEvents.onBackpressureLatest(); }

	public Flowable<NetworkEvent> getNetworkEventPublisher() { return getNetworkEventFlowable(); }
}
