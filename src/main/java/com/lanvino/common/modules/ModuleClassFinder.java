package com.lanvino.common.modules;

import android.app.Activity;
import android.app.Service;

/** Finds the app's service and main activity, which live in the voip package. */
public final class ModuleClassFinder
{
	public static final ModuleClassFinder instance = new ModuleClassFinder();

	public static ModuleClassFinder getInstance()
	{
		return instance;
	}

	public Class<? extends Service> getServiceClass()
	{
		return com.lanvino.common.util.ControllersService.class;
	}

	@SuppressWarnings("unchecked")
	public Class<? extends Activity> getMainActivityClass()
	{
		try
		{
			return (Class<? extends Activity>) Class.forName("com.lanvino.voip.ui.main.MainActivity");
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
