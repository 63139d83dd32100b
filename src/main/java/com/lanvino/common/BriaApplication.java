package com.lanvino.common;

import android.app.Application;

import com.lanvino.common.analytics.FirebaseAnalyticsModule;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;

/**
 * The application: creates the graph and shuts the app down (runs the shutdown actions).
 */
public class BriaApplication extends Application
{
	private static BriaApplication sInstance;
	private volatile boolean mApplicationShuttingDown;

	public static BriaApplication getInstance()
	{
		return sInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
		BriaGraph.INSTANCE.init(this);
		// counts the activities from the first one started
		BriaGraph.INSTANCE.getBackgroundOrForegroundObservable();
		FirebaseAnalyticsModule.init(this, Settings.get(this));
	}

	public boolean isApplicationShuttingDown()
	{
		return mApplicationShuttingDown;
	}

	/** True once the SIP stack is up (the SDK thread of the start-up has finished). */
	public boolean isBriaAppInitComplete()
	{
		return ControllerAndSipStackInitializer.INSTANCE.getSdkInit();
	}

	public void shutdown()
	{
		mApplicationShuttingDown = true;
		BriaGraph.INSTANCE.runShutdownActions();
	}
}
