package com.lanvino.common.controller.accounts.core.registration.channels;

/** Why a registration channel failed: the channel, the SIP/SDK error code and its text. */
public class RegistrationChannelError
{
	private final ERegistrationChannel mChannel;
	private final int mCode;
	private final String mText;

	public RegistrationChannelError(ERegistrationChannel channel, int code, String text)
	{
		mChannel = channel;
		mCode = code;
		mText = text;
	}

	public ERegistrationChannel getChannel() { return mChannel; }

	public int getCode() { return mCode; }

	public String getText() { return mText; }

	@Override
	public String toString()
	{
		return mChannel + " " + mCode + ": " + mText;
	}
}
