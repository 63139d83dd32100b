package com.lanvino.common.controller.accounts.core.registration

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.pb.Account.AccountSettings
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Registers an account on its main channel (Sip for SIP accounts, else Xmpp) by creating its SDK
 * account, kept as the channel's SdkAccount, and reports every channel state it sets.
 */
abstract class AbstractRegistrationManager {
    data class RegistrationChannelId(val channel: ERegistrationChannel, val id: String = "")

    protected abstract fun onChannelStateChanged(account: Account, channel: RegistrationChannelId, state: IRegistrationChannelState)

    fun register(account: Account, phone: SipPhone) {
        val id = mainChannel(account)
        setState(account, id, ERegistrationState.Registering)
        val sdkAccount: Any = if (id.channel == ERegistrationChannel.Sip) SipAccount(AccountSettings())
            else XmppAccount(phone, account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)).apply { enable() }
        account.putChannelData(id.channel, id.id, ERegistrationChannelData.SdkAccount, sdkAccount)
        setState(account, id, ERegistrationState.Registered)
    }

    fun unregister(account: Account) {
        val id = mainChannel(account)
        (account.getChannelData(id.channel, id.id)?.get(ERegistrationChannelData.SdkAccount) as? XmppAccount)?.disable()
        setState(account, id, ERegistrationState.Unregistered)
    }

    private fun mainChannel(account: Account) =
        RegistrationChannelId(if (account.type == EAccountType.Sip) ERegistrationChannel.Sip else ERegistrationChannel.Xmpp)

    private fun setState(account: Account, id: RegistrationChannelId, state: ERegistrationState) {
        account.setChannelState(id.channel, state, null)
        onChannelStateChanged(account, id, account.getChannelState(id.channel))
    }
}
