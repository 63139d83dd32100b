/*
 * Drives account registration through the SDK. register builds a SIP or XMPP SDK account, stores
 * it as channel data and reports the main channel as Registering and then Registered. unregister
 * tears down any push channel, disables the stored SDK account and reports Unregistered.
 * Subclasses hear every state through onChannelStateChanged. Push channels live in a concurrent
 * map keyed by account id, which startPush, unregister and the global settings observer all share;
 * that observer recreates a channel whose global settings change.
 */
package com.lanvino.common.controller.accounts.core.registration

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiPush
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipAccountHandler
import com.counterpath.sdk.pb.Account.MessageWaitingEvent
import com.counterpath.sdk.pb.Account.AccountSettings
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction.EType
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.EXmppPushRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.XmppPushRegistrationChannelImpl as Push
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.R
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers an account on its main channel (Sip for SIP accounts, else Xmpp) by creating its SDK
 * account, kept as the channel's SdkAccount, and reports every channel state it sets. An XMPP account
 * with UsePushNotifications also runs an XmppPush channel over that SDK account, created anew with each new push token.
 */
abstract class AbstractRegistrationManager {
    /**
     * Identifies one channel of an account; mainChannel always leaves id at its empty default,
     * while push reports carry the push channel's own id.
     */
    data class RegistrationChannelId(val channel: ERegistrationChannel, val id: String = "")

    /**
     * Keyed by account id: startPush puts, unregister removes and posts teardown actions, and the
     * settings observer reads the values.
     */
    private val pushChannels = ConcurrentHashMap<Int, Push>()

    /** A change of a push channel's global settings (a new push token) has it create anew. */
    private val globalSettingsObserver = ISettingsObserver { changed ->
        pushChannels.values.filter { push -> changed.any(push.getGlobalSettings()::contains) }.forEach { it.post(EType.Create, request("settings")) }
    }

    init {
        // The observer is held in a field, so it stays reachable as long as this manager; only
        // changes within Push.globalSettingsSet are passed to it, and it then matches each
        // channel's own global settings.
        BriaGraph.settings.attachWeakObserver(globalSettingsObserver, Push.globalSettingsSet)
    }

    /**
     * Called from register and unregister with the state just stored on the account, and from the
     * push observer for each XmppPush state.
     */
    protected abstract fun onChannelStateChanged(account: Account, channel: RegistrationChannelId, state: IRegistrationChannelState)

    fun register(account: Account, phone: SipPhone) {
        val id = mainChannel(account)
        // Reported before the SDK account exists, so within one call observers see Registering and
        // then Registered; this method sets no failure state.
        setState(account, id, ERegistrationState.Registering)
        // A SIP account gets username and domain in its settings and a MessageWaitingHandler
        // before enable. XMPP uses "user@domain"; for example, UserName "a1" and Domain "d1" give
        // "a1@d1".
        val sdkAccount: Any = if (id.channel == ERegistrationChannel.Sip) SipAccount(phone, AccountSettings().apply { username = account.getStr(EAccountSetting.UserName); domain = account.getStr(EAccountSetting.Domain) })
                .apply { addHandler(MessageWaitingHandler(account)); enable() }
            else XmppAccount(phone, account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain))
                .apply { if (account.getBool(EAccountSetting.UsePushNotifications)) startPush(account, phone as SipPhoneAndroid, this); enable() }
        // Stored before Registered is reported, so an observer reacting to Registered can already
        // read the SDK account from the account's channel data.
        account.putChannelData(id.channel, id.id, ERegistrationChannelData.SdkAccount, sdkAccount)
        setState(account, id, ERegistrationState.Registered)
    }

    fun unregister(account: Account) {
        val id = mainChannel(account)
        // Removing the channel first stops the settings observer from recreating it. Unregister,
        // Delete and Destroy are queued in that order on its thread, and Destroy ends that thread
        // after running.
        pushChannels.remove(account.id)?.run { listOf(EType.Unregister, EType.Delete, EType.Destroy).forEach { post(it, request("unregister")) } }
        (account.getChannelData(id.channel, id.id)?.get(ERegistrationChannelData.SdkAccount) as? XmppAccount)?.disable()
        (account.getChannelData(id.channel, id.id)?.get(ERegistrationChannelData.SdkAccount) as? SipAccount)?.disable()
        // Unregistered is reported even when the account held no SDK account.
        setState(account, id, ERegistrationState.Unregistered)
    }

    /**
     * Runs inside the XMPP account's apply block, before enable(). The caller casts phone to
     * SipPhoneAndroid, and that cast throws for any other SipPhone.
     */
    private fun startPush(account: Account, phone: SipPhoneAndroid, xmppAccount: XmppAccount) {
        // The empty id becomes the channel's getId, so its reports use
        // RegistrationChannelId(XmppPush, "").
        val push = Push(BriaGraph.application, phone, account, pushObserver(account), "", BriaGraph.settings)
        // Replaces any push channel already stored for this account id.
        pushChannels[account.id] = push
        // The SDK objects go in first, then the enabled event. Both reach the channel before the
        // XMPP account itself is enabled.
        push.handleExternalEvent(request("register"), Push.EVENT_SDK_ACC_CREATED, XmppAccountSdkObjects(xmppAccount, XmppApiPush.get(xmppAccount).newPush()))
        push.handleExternalEvent(request("register"), Push.EVENT_SDK_ACC_ENABLED, null)
    }

    /** Keeps the push channel's state and data on the account; once configured it creates, once created it registers. */
    private fun pushObserver(account: Account) = object : IRegistrationChannelObserver {
        override fun onStateChanged(channel: AbstractRegistrationChannel, state: IRegistrationChannelState, error: RegistrationChannelError?, requestContext: RegistrationRequestContext?) {
            // Only the broad ERegistrationState is stored on the account; for example, Created is
            // stored as Unregistered. The detailed state still goes to onChannelStateChanged.
            account.setChannelState(ERegistrationChannel.XmppPush, state.state, error)
            // Each entry of the channel's data is copied onto the account under the channel's id;
            // the base getData returns an empty map, so an empty map adds nothing.
            channel.data.forEach { (key, value) -> account.putChannelData(ERegistrationChannel.XmppPush, channel.id, key, value) }
            onChannelStateChanged(account, RegistrationChannelId(ERegistrationChannel.XmppPush, channel.id), state)
            // Drives the chain: Configured posts Create, and Created posts Register. The
            // comparison is by identity with these enum constants.
            if (state == EXmppPushRegistrationState.Configured) channel.post(EType.Create, requestContext)
            if (state == EXmppPushRegistrationState.Created) channel.post(EType.Register, requestContext)
        }

        override fun onDestroyed(channel: AbstractRegistrationChannel, requestContext: RegistrationRequestContext?) {}
    }

    /** Keeps what the account's mailbox reports (message waiting) as the account's voicemail counts and indicator. */
    private class MessageWaitingHandler(private val account: Account) : SipAccountHandler {
        /**
         * The mailbox counts overwrite the account settings on each event.
         */
        override fun onMessageWaitingEvent(sdkAccount: SipAccount, event: MessageWaitingEvent) {
            account.set(EAccountSetting.NewVMCount, event.newMessages)
            account.set(EAccountSetting.SavedVMCount, event.oldMessages)
            // The indicator is stored as the localized yes or no string, not as a boolean.
            account.set(EAccountSetting.MwiWaitingMsg, BriaGraph.application.getString(if (event.waiting) R.string.tYes else R.string.tNo))
        }
    }

    /**
     * A new context for each request, tagged with its origin name.
     */
    private fun request(origin: String) = RegistrationRequestContext(RegistrationRequestContext.Origin(origin))

    /**
     * Sip for the SIP account type, Xmpp for every other type.
     */
    private fun mainChannel(account: Account) =
        RegistrationChannelId(if (account.type == EAccountType.Sip) ERegistrationChannel.Sip else ERegistrationChannel.Xmpp)

    private fun setState(account: Account, id: RegistrationChannelId, state: ERegistrationState) {
        account.setChannelState(id.channel, state, null)
        // The state is read back from the account rather than passed on, so observers receive
        // whatever IRegistrationChannelState the account now holds for the channel.
        onChannelStateChanged(account, id, account.getChannelState(id.channel))
    }
}
