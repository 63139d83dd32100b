package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.counterpath.sdk.XmppAccount;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An account: its settings over the EAccountSetting defaults and the state of each registration
 * channel. The account's own state is that of its main channel (Sip for SIP accounts, else Xmpp).
 */
public class Account implements AccountData
{
	private final Map<EAccountSetting, Object> mSettings = new EnumMap<>(EAccountSetting.class);
	private final Map<ERegistrationChannel, ERegistrationState> mChannelStates = new EnumMap<>(ERegistrationChannel.class);
	private final Map<ERegistrationChannel, RegistrationChannelError> mChannelErrors = new EnumMap<>(ERegistrationChannel.class);
	private final Map<String, Map<ERegistrationChannelData, Object>> mChannelData = new HashMap<>();
	private RegistrationChannelError mError;
	private volatile boolean mInBackground;
	private static final AtomicInteger IDS = new AtomicInteger();
	private final int mId = IDS.incrementAndGet();
	private volatile Runnable mOnChange;

	public Account(Map<EAccountSetting, Object> settings)
	{
		mSettings.putAll(settings);
	}

	@Override
	public synchronized AbstractSettingValue getSettingValue(EAccountSetting key)
	{
		return AbstractSettingValue.of(mSettings.containsKey(key) ? mSettings.get(key) : key.getDefaultValue());
	}

	/** A changed value is told to the accounts that hold this account. */
	public void set(EAccountSetting key, Object value)
	{
		final Object old;
		synchronized (this)
		{
			old = mSettings.put(key, value);
		}
		final Runnable onChange = mOnChange;
		if (onChange != null && !Objects.equals(old, value)) onChange.run();
	}

	/** The settings that differ from the defaults, as given. */
	public synchronized Map<EAccountSetting, Object> getSettings()
	{
		return new EnumMap<>(mSettings);
	}

	void setOnChange(Runnable onChange)
	{
		mOnChange = onChange;
	}

	public EAccountType getType()
	{
		return getEnum(EAccountSetting.Type, EAccountType.class);
	}

	public boolean isEnabled()
	{
		return getBool(EAccountSetting.Enabled);
	}

	/** Enabled and registered on its main channel. */
	public boolean isActive()
	{
		return isEnabled() && getState() == ERegistrationState.Registered;
	}

	/** Enabled and set up to reach its server through a Stretto tunnel. */
	public synchronized boolean isStrettoTunnelAccountEnabled()
	{
		return isEnabled() && mChannelStates.containsKey(ERegistrationChannel.StrettoTunnel);
	}

	public ERegistrationState getState()
	{
		return getChannelState(getType() == EAccountType.Sip ? ERegistrationChannel.Sip : ERegistrationChannel.Xmpp).getState();
	}

	public synchronized IRegistrationChannelState getChannelState(ERegistrationChannel channel)
	{
		ERegistrationState state = mChannelStates.get(channel);
		ERegistrationState current = state == null ? ERegistrationState.Unregistered : state;
		return () -> current;
	}

	/** A channel's new state; a failed registration keeps the error, any other state clears it. */
	public synchronized void setChannelState(ERegistrationChannel channel, ERegistrationState state, RegistrationChannelError error)
	{
		mChannelStates.put(channel, state);
		if (error != null && state == ERegistrationState.RegistrationFailed)
		{
			mChannelErrors.put(channel, error);
		}
		else
		{
			mChannelErrors.remove(channel);
		}
	}

	public synchronized RegistrationChannelError getError()
	{
		return mError != null ? mError : mChannelErrors.get(getType() == EAccountType.Sip ? ERegistrationChannel.Sip : ERegistrationChannel.Xmpp);
	}

	public synchronized void setError(RegistrationChannelError error)
	{
		mError = error;
	}

	/** The account's error and those of all its channels. */
	public synchronized List<RegistrationChannelError> getAllErrors()
	{
		List<RegistrationChannelError> errors = new ArrayList<>(mChannelErrors.values());
		if (mError != null)
		{
			errors.add(0, mError);
		}
		return errors;
	}

	public synchronized Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel, String id)
	{
		return mChannelData.get(channel.name() + "|" + id);
	}

	public synchronized void putChannelData(ERegistrationChannel channel, String id, ERegistrationChannelData key, Object value)
	{
		mChannelData.computeIfAbsent(channel.name() + "|" + id, k -> new EnumMap<>(ERegistrationChannelData.class)).put(key, value);
	}

	/** Its XMPP channel is registered, so chats can go through it. */
	public boolean canPerformXmppOperations()
	{
		return getChannelState(ERegistrationChannel.Xmpp).getState() == ERegistrationState.Registered;
	}

	/** The SDK account of its XMPP channel, or null before that first registers. */
	public synchronized XmppAccount getSdkXmppAccount()
	{
		Map<ERegistrationChannelData, Object> data = getChannelData(ERegistrationChannel.Xmpp, "");
		return data == null ? null : (XmppAccount) data.get(ERegistrationChannelData.SdkAccount);
	}

	/** The account's settings; the account keeps them itself. */
	public Account getData()
	{
		return this;
	}

	/** Set up for one use and not kept, so left out of call log sync. */
	public boolean isTemporary()
	{
		return getBool(EAccountSetting.Temporary);
	}

	/** Its type and identifier fields joined by '|', e.g. "Xmpp|alice|example.org". */
	public String getIdentifier()
	{
		return EAccountType.getIdentifier(this);
	}

	/** Its XMPP push channel is registered. */
	public boolean isPushRegistered()
	{
		return getChannelState(ERegistrationChannel.XmppPush).getState() == ERegistrationState.Registered;
	}

	/** Kept in the background, reached through push. */
	public boolean isInBackground()
	{
		return mInBackground;
	}


	/** Takes it out of the background. */
	public void forceForeground()
	{
		mInBackground = false;
	}

	/** Unique among the accounts of this run. */
	public int getId()
	{
		return mId;
	}

	public boolean isReadyToPlaceCall()
	{
		return isActive();
	}
}
