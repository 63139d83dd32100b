/*
 * Runs XMPP push registration for one account through the SDK push API, driven by two inputs:
 * account lifecycle events fed to handleExternalEvent and registration actions run by the base
 * class. EVENT_SDK_ACC_CREATED must arrive first, because it fetches the XmppApiPush for the
 * account and attaches xmppPushHandler, whose callbacks then move the channel state. An action
 * runs only while the SDK account is created, enabled and push-configured; otherwise it is queued
 * in pendingActions and replayed after the account is enabled. On teardown the handler is detached
 * either at once or, if an unregister is in flight, inside onPushUnregistered.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.counterpath.sdk.XmppApiPush
import com.counterpath.sdk.XmppPush
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.XmppPushHandler
import com.counterpath.sdk.pb.Xmpppush
import java.util.EnumSet
import kotlin.collections.ArrayDeque

/**
 * Keeps mSettings for the IM presence check, while the push token is read from
 * Settings.get(context), so the two settings sources are separate.
 */
class XmppPushRegistrationChannelImpl(
    private val context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    accountData: AccountData,
    observer: IRegistrationChannelObserver,
    id: String,
    private val mSettings: ISettingsReader<ESetting>) :
    AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    // SDK integration
    private var xmppApiPush: XmppApiPush? = null
    /**
     * Set together with xmppApiPush when the SDK account is created; stays null before that, so
     * getData reports null SDK entries.
     */
    private var xmppSdkObjects: XmppAccountSdkObjects? = null
    /**
     * Set only by the onPushConfigured callback and cleared when the account is being destroyed;
     * registerAction uses it to decide whether to queue or drop a postponed action.
     */
    private var pushConfigured = false

    // Internal state
    private var sdkAccountCreated = false
    /**
     * Toggled by the enabled and disabled events, independently of sdkAccountCreated.
     */
    private var sdkAccountEnabled = false
    /**
     * Stays empty until createAction reads the stored registration id; deleteAction and teardown
     * unregister with whatever value was last read.
     */
    private var pushToken = ""
    /**
     * First-in, first-out queue; 10 is only the initial capacity and it grows as needed.
     */
    private var pendingActions: ArrayDeque<RegistrationAction> = ArrayDeque(10)
    /**
     * All three flags must be true; for example, created and configured but disabled still yields
     * false and actions get queued.
     */
    val canExecuteActions: Boolean get() = sdkAccountCreated && sdkAccountEnabled && pushConfigured

    init {
        // Starts as Deleted because no SDK account or push registration exists yet.
        mState = EXmppPushRegistrationState.Deleted
    }

    /**
     * The event strings are the only values handleExternalEvent reacts to; any other event string
     * is logged and ignored.
     */
    companion object {
        const val EVENT_SDK_ACC_CREATED = "event_sdk_acc_created"
        const val EVENT_SDK_ACC_ENABLED = "event_sdk_acc_enabled"
        const val EVENT_SDK_ACC_DISABLED = "event_sdk_acc_disabled"
        const val EVENT_SDK_ACC_BEING_DESTROYED = "event_sdk_acc_being_destroyed"

        val globalSettingsSet: Set<ESetting> = EnumSet.of(
            ESetting.ImPresence,
            ESetting.GcmRegistrationId,
        )
    }

    // region XMPP Push SDK handler
    private val xmppPushHandler = object : XmppPushHandler.XmppPushHandlerAdapter() {
        override fun onPushConfigured(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushConfiguredEvent?) {
            // Falls back to an empty string so the log line never prints null.
            val pushNotificationsComponent = event?.getPushNotificationsComponent() ?: ""
            Log.d("onPushConfigured - push notifications component:$pushNotificationsComponent")
            // Setting the flag before setState means observers notified of Configured already see
            // canExecuteActions reflect it.
            pushConfigured = true
            setState(EXmppPushRegistrationState.Configured, null,
                RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback - XmppPushHandlerAdapter::onPushConfigured")))
        }

        override fun onPushConfigError(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushConfigErrorEvent?) {
            // Typed Any because it holds either the SDK error code or the empty-string fallback,
            // only for logging; the channel error below uses -1 instead.
            val code: Any = event?.getErrorCode() ?: ""
            val errorText: String? = event?.getErrorText()
            Log.d("onPushConfigError - code: $code message: $errorText")
            setState(EXmppPushRegistrationState.RegistrationFailed,
                RegistrationChannelError(ERegistrationChannel.XmppPush, event?.getErrorCode() ?: -1, errorText ?: "XMPP Push Error"),
                RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback - XmppPushHandlerAdapter::onPushConfigError")))
        }

        // Completes the Creating step started by pushRegister in createAction.
        override fun onPushRegistered(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushRegisteredEvent?) {
            Log.d("onPushRegistered")
            setState(EXmppPushRegistrationState.Created, null,
                RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback - XmppPushHandlerAdapter::onPushRegistered")))
        }

        // Completes a Deleting step from deleteAction or from account teardown, which also
        // unblocks destroyAction's wait loop.
        override fun onPushUnregistered(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushUnregisteredEvent?) {
            Log.d("onPushUnregistered")

            val requestContext = RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback - XmppPushHandlerAdapter::onPushUnregistered"))
            setState(EXmppPushRegistrationState.Deleted,
                null, requestContext)

            // Once the SDK account is gone, remove the handler
            if (!sdkAccountCreated) {
                // Here this is the handler object itself, the same instance registered as
                // xmppPushHandler; xmppApiPush is non-null because teardown keeps it while an
                // unregister is pending.
                xmppApiPush!!.removeHandler(this)
                xmppApiPush = null
            }
        }

        // Only logs the result; no state changes for room registrations.
        override fun onMucRegistrationResult(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.MucRegistrationResultEvent?) {
            val roomJid = event?.getRoomJid()
            val success = event?.getSuccess()
            val errorText = event?.getErrorText()
            Log.d("onMucRegistrationResult - room: $roomJid isSuccess: $success errorText: $errorText")
        }
    }
    // endregion

    // region AbstractRegistrationChannel implementation with overrides
    override fun getGlobalSettings(): Set<ESetting> = EnumSet.of(ESetting.GcmRegistrationId)
    /**
     * Identifies this channel as XmppPush in errors and to the base class.
     */
    override fun getChannel(): ERegistrationChannel = ERegistrationChannel.XmppPush

    /**
     * Adds four entries to the base map; before the SDK account is created the three SDK entries
     * are null and XmppPushConfigured is false.
     */
    override fun getData(): Map<ERegistrationChannelData, Any?> =
        super.getData().apply {
            this[ERegistrationChannelData.SdkAccount] = xmppSdkObjects?.xmppAccount
            this[ERegistrationChannelData.XmppSdkObjects] = xmppSdkObjects
            this[ERegistrationChannelData.XmppPush] = xmppSdkObjects?.xmppPush
            this[ERegistrationChannelData.XmppPushConfigured] = pushConfigured
        }

    override fun getAccountSettings(): Set<EAccountSetting> {
        return EnumSet.of(
            EAccountSetting.XmppPushIgnoreUnknownSender,
            EAccountSetting.XmppPushSendNotificationsWhileAway,
        )
    }

    /**
     * Unknown or null event strings fall through the when without effect.
     */
    override fun handleExternalEvent(requestContext: RegistrationRequestContext?, event: String?, data: Any?) {
        Log.d("handleExternalEvent: $event")
        when (event) {
            EVENT_SDK_ACC_CREATED       -> {
                // A wrong data type and a missing account both lead to the error branch, leaving
                // sdkAccountCreated false so actions keep being queued.
                val objects = data as? XmppAccountSdkObjects
                val xmppAccount = objects?.xmppAccount
                if (xmppAccount == null) {
                    val errorMessage = "SDK account not available"
                    setState(EXmppPushRegistrationState.Deleted,
                        RegistrationChannelError(ERegistrationChannel.XmppPush, -1, errorMessage),
                        requestContext)
                    return
                }
                // The push API handle and the handler are bound to this account's SDK objects; a
                // second created event would attach the handler to the new handle.
                xmppApiPush = XmppApiPush.get(xmppAccount)
                xmppSdkObjects = objects
                xmppApiPush!!.addHandler(xmppPushHandler)
                sdkAccountCreated = true
            }
            EVENT_SDK_ACC_BEING_DESTROYED -> {
                // A destroy event with no created account is ignored and the observer is not told.
                if (sdkAccountCreated) {
                    sdkAccountCreated = false
                    // Both flags are cleared first so any action arriving during teardown is
                    // queued or dropped rather than calling the SDK.
                    pushConfigured = false
                    if (sdkAccountEnabled) {
                        setState(EXmppPushRegistrationState.Deleting,
                            null, requestContext)
                        // Unregisters with the last token read by createAction; the Deleting state
                        // ends through onPushUnregistered, which then detaches the handler because
                        // sdkAccountCreated is already false.
                        xmppSdkObjects!!.xmppPush!!.pushUnregister(pushToken)
                        // In this state we don't remove the handler so we can get the callback
                    } else {
                        // no unregister callback will come, so the handler goes now
                        xmppApiPush?.removeHandler(xmppPushHandler)
                        xmppApiPush = null
                    }
                    // Reported in both branches, before any unregister callback has arrived.
                    mObserver.onDestroyed(this, requestContext)
                }
            }
            EVENT_SDK_ACC_ENABLED -> {
                sdkAccountEnabled = true
                // The drain runs after a delay of 2000 and moves every queued action, oldest
                // first, to the registration thread; it does not recheck the flags, so an action
                // that still cannot run is queued again by its handler.
                ThreadExecutors.scheduleForegroundWork({
                    // Execute pending actions
                    while (pendingActions.isNotEmpty()) {
                        val action = pendingActions.removeFirst()
                        mRegistrationThread.put(action)
                    }
                }, 2000)
            }
            EVENT_SDK_ACC_DISABLED -> {
                // Only clears the flag; nothing queued is dropped and no state change is reported.
                sdkAccountEnabled = false
            }
        }
    }

    /**
     * Request Xmpp push configuration
     */
    override fun createAction(action: RegistrationAction) {
        // Account settings are pushed to the SDK on every create, even when the token check below
        // then fails.
        Log.d("createAction - account${mAccountDataRef.get()?.getStr(EAccountSetting.AccountName)} origin: ${action.requestContext.getOrigin().name}")
        if (canExecuteActions) {
            val settings = Xmpppush.XmppPushSettings()
            settings.ignoreUnknownSender = mAccountDataRef.get()!!.getBool(EAccountSetting.XmppPushIgnoreUnknownSender)
            settings.sendNotificationsWhileAway = mAccountDataRef.get()!!.getBool(EAccountSetting.XmppPushSendNotificationsWhileAway)
            xmppSdkObjects!!.xmppPush!!.configurePushSettings(settings)
            xmppSdkObjects!!.xmppPush!!.applySettings()

            // Read from the global Settings instance, not from mSettings.
            pushToken = Settings.get(context).getStr(ESetting.GcmRegistrationId)
            if (TextUtils.isEmpty(pushToken)) {
                val errorMessage = "Push token is null or empty"
                Log.e("createAction - $errorMessage")
                setState(EXmppPushRegistrationState.RegistrationFailed,
                    RegistrationChannelError(ERegistrationChannel.XmppPush, -1,  errorMessage),
                    action.requestContext)
            } else {
                // The state moves to Created only through onPushRegistered or through
                // stateChangeTimeout.
                setState(EXmppPushRegistrationState.Creating,
                    null, action.requestContext)
                xmppSdkObjects!!.xmppPush!!.pushRegister(pushToken)
            }
        } else {
            Log.w("createAction - can not execute - sdkAccountCreated:${sdkAccountCreated} sdkAccountEnabled:${sdkAccountEnabled} pushConfigured:${pushConfigured}")
            // Postpone action because SDK Account is being created or destroyed.
            pendingActions.addLast(action)
        }
    }

    /**
     * Completes synchronously: disableNotifications is called between Unregistering and
     * Unregistered without waiting for any SDK callback.
     */
    override fun unregisterAction(action: RegistrationAction) {
        Log.d("unregisterAction - account${mAccountDataRef.get()?.getStr(EAccountSetting.AccountName)} origin: ${action.requestContext.getOrigin().name}")
        if (canExecuteActions) {
            setState(EXmppPushRegistrationState.Unregistering,
                null, action.requestContext)
            xmppSdkObjects!!.xmppPush!!.disableNotifications()
            setState(EXmppPushRegistrationState.Unregistered, null, action.requestContext)
        } else {
            Log.w("unregisterAction - can not execute - sdkAccountCreated:${sdkAccountCreated} sdkAccountEnabled:${sdkAccountEnabled} pushConfigured:${pushConfigured}")
            // Notify unregister
            notifyStateChange(action.requestContext)
            // Postpone action because SDK Account is being created or destroyed.
            pendingActions.addLast(action)
        }
    }

    /**
     * Like unregisterAction, runs synchronously and sets Registered right after
     * enableNotifications returns.
     */
    override fun registerAction(action: RegistrationAction) {
        Log.d("registerAction - account${mAccountDataRef.get()?.getStr(EAccountSetting.AccountName)} origin: ${action.requestContext.getOrigin().name}")
        if (canExecuteActions) {
            // Can't register Push if IM is disabled
            if (mSettings.getBool(ESetting.ImPresence)) {
                setState(EXmppPushRegistrationState.Registering,
                    null, action.requestContext)
                xmppSdkObjects!!.xmppPush!!.enableNotifications()
                setState(EXmppPushRegistrationState.Registered,
                    null, action.requestContext)
            } else {
                // The error is tagged with the Xmpp channel rather than XmppPush and leaves the
                // state Unregistered.
                val errorMessage = context.getString(R.string.tIMDisabled)
                setState(EXmppPushRegistrationState.Unregistered,
                    RegistrationChannelError(ERegistrationChannel.Xmpp, -1, errorMessage),
                    action.requestContext)
            }
        } else {
            // Keep the action only while push is configured, otherwise it is discarded.
            if (pushConfigured) {
                // Example: configured but account disabled gives canExecuteActions false and
                // pushConfigured true, so the action is queued; if pushConfigured is false it is
                // dropped with no log or state change.
                Log.w("registerAction - can not execute - sdkAccountCreated:${sdkAccountCreated} sdkAccountEnabled:${sdkAccountEnabled} pushConfigured:${pushConfigured}")
                pendingActions.addLast(action)
            }
        }
    }

    /**
     * Ends through onPushUnregistered or stateChangeTimeout, both of which set Deleted.
     */
    override fun deleteAction(action: RegistrationAction) {
        Log.d("deleteAction - account${mAccountDataRef.get()?.getStr(EAccountSetting.AccountName)} origin: ${action.requestContext.getOrigin().name}")
        if (canExecuteActions) {
            setState(EXmppPushRegistrationState.Deleting,
                null, action.requestContext)
            xmppSdkObjects!!.xmppPush!!.pushUnregister(pushToken)
        } else {
            Log.w("deleteAction - can not execute - sdkAccountCreated:${sdkAccountCreated} sdkAccountEnabled:${sdkAccountEnabled} pushConfigured:${pushConfigured}")
            // Postpone action because SDK Account is being created or destroyed.
            pendingActions.addLast(action)
        }
    }

    override fun destroyAction(action: RegistrationAction) {
        Log.d("destroyAction - account${mAccountDataRef.get()?.getStr(EAccountSetting.AccountName)} origin: ${action.requestContext.getOrigin().name}")
        // wait deleting completes
        while (mState == EXmppPushRegistrationState.Deleting){
            Thread.sleep(100)
        }
        super.destroyAction(action)
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // Do nothing, implement default silent action
    }

    /**
     * Forces the pending in-flight step to its expected end state; any state other than Deleting
     * or Creating is left as is.
     */
    override fun stateChangeTimeout() {
        if (state == EXmppPushRegistrationState.Deleting)
            setState(EXmppPushRegistrationState.Deleted,
                null, RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
        else if (state == EXmppPushRegistrationState.Creating) {
            setState(EXmppPushRegistrationState.Created,
                null, RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
        }
    }
    // endregion
}
