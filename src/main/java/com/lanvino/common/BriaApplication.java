package com.lanvino.common;

import android.app.Application;
import android.content.Intent;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;

/**
 * The application: creates the graph and shuts the app down (runs the shutdown actions, stops the
 * service, whose end stops the SIP stack and the SDK).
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
		stopService(new Intent(this, ModuleClassFinder.getInstance().getServiceClass()));
	}
}
