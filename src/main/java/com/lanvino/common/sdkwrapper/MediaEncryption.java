package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Conversation;

/**
 * Turns an account's EncryptAudio setting into the SDK media encryption options attached to a
 * media descriptor.
 */
public class MediaEncryption
{
	private static final String TAG = "MediaEncryption";
	private final IAccounts mAccounts;

	public MediaEncryption(final IAccounts mAccounts)
	{
		this.mAccounts = mAccounts;
	}

	public void applyEncryptionMode(final SipAccount sdkAccount, final Conversation.MediaInfo mediaDescriptor)
	{
		final Account account = mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(sdkAccount));

		// With no matching account the descriptor is left unchanged, and only a log entry records
		// it.
		if(account == null)
		{
			Log.bug(TAG, "Account not found for " + sdkAccount);
			return;
		}
		applyEncryptionMode(account, mediaDescriptor);

	}

	public void applyEncryptionMode(final Account account, final Conversation.MediaInfo mediaDescriptor)
	{
		final Conversation.MediaEncryptionOptions mediaEncryption = new Conversation.MediaEncryptionOptions();

		// Set the media encryption mode on the media descriptor.
		// Without this, the phone engine does not know what the
		// application policy is with respect to media encryption.

		final EEncryptAudio encryptAudio = account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);

		switch (encryptAudio)
		{
			// All three values share the supported mode; only Always additionally makes secure
			// media required. Optionally and BestEffort offer it without requiring it.
			case Always:
			case Optionally:
			case BestEffort:
			{
				// When media encryption is set to Always or Optional or Best Effort, we tell SDK
				// that encryption is supported.
				mediaEncryption.setMediaEncryptionMode(2);
				// Make that SRTP is required or optional (with best effort) based on the application setting.
				mediaEncryption.setSecureMediaRequired(encryptAudio == EEncryptAudio.Always);
				break;
			}
			// Covers every other value, including any constant added to EEncryptAudio later.
			default:
			{
				// Otherwise we tell SDK that encryption is not supported.
				mediaEncryption.setMediaEncryptionMode(1);
				// We do not require SRTP in this case.
				mediaEncryption.setSecureMediaRequired(false);
				break;
			}
		}
		// Attached after the switch, so every branch sets both mode and required flag before use.
		mediaDescriptor.setMediaEncryptionOptions(mediaEncryption);

	}


}
