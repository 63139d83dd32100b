/*
 * Declares the observer that hears an account's overall registration state and each of its
 * channels' states. Adds followXmppChannels, which turns per-channel reports into calls about the
 * SDK XMPP account. It attaches its observer first and then calls registered for each account that
 * can already perform XMPP operations, so later registrations arrive through the observer.
 */
package com.lanvino.common.controller.accounts.core

import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

interface IAccountsStateObserver {
    fun onStateChanged(account: Account, state: ERegistrationState)

    fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState)
}

/** Calls [registered] with each SDK XMPP account registered now and each that registers later, [unregistered] when one leaves. */
fun IAccounts.followXmppChannels(registered: (XmppAccount) -> Unit, unregistered: (Account, XmppAccount) -> Unit) {
    attachStateObserver(object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {}

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            val sdkAccount = account.getSdkXmppAccount()
            // Reports for other channels, or for an account with no SDK XMPP account, are ignored;
            // states other than Registered and Unregistered reach the empty branch.
            if (channel.channel != ERegistrationChannel.Xmpp || sdkAccount == null) return
            when (state.state) {
                ERegistrationState.Registered -> registered(sdkAccount)
                ERegistrationState.Unregistered -> unregistered(account, sdkAccount)
                else -> {}
            }
        }
    })
    // The observer is attached before this sweep, so an account that registers between the two
    // steps is seen by both, and registered can run twice for it.
    accounts.filter { it.canPerformXmppOperations() }.forEach { registered(it.getSdkXmppAccount()) }
}
