/*
 * Keeps one ongoing foreground-service notification in step with account registration, push state
 * and network type. The companion object creates the notification channel and posts a temporary
 * "starting" notification when the service starts. It also holds the foreground service type,
 * which is shared by every instance. Each instance subscribes at construction to settings, network
 * events, account changes, locale changes, record-audio grants and foreground transitions. Every
 * one of these sources leads to updateAccountNotification, which rebuilds the notification and
 * reposts it through startForeground under the same id. destroy removes the notification and
 * detaches or disposes each subscription made in construction.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service.STOP_FOREGROUND_REMOVE
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.network.NetworkStateReceiver.ENetworkType
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * All subscriptions start while the object is being constructed, so the status can be rebuilt
 * before the caller has stored the instance. destroy must be called to detach the account
 * observers and dispose the streams.
 */
class NotificationStatus(
    private val mAppContext: Context,
    getString: (id: Int) -> String,
    localeChangedObservable: Observable<GenericSignal>,
    private val settings: Settings,
    notificationManager: NotificationManagerCompat,
    private val accounts: IAccounts,
    networkStateReceiver: NetworkStateReceiver,
    permissionsObservable: PermissionsObservable,
    private val permissionChecker: PermissionChecker,
    backgroundOrForegroundObservable: BackgroundOrForegroundObservable) {

    companion object {
        /**
         * The channel and both builders use this id. On Android a channel's importance is tied to
         * its id, so a new id creates a separate channel.
         */
        private const val channelId = "connectivity_status"
        /**
         * The temporary status and the full status share this id, so each later startForeground
         * replaces whatever notification is showing rather than adding a second one.
         */
        const val notificationId = 1

        /**
         * Lives in the companion object so that it outlasts any one instance and the temporary
         * status can set it. Below API 34 it stays 0 and is never read, because every read sits
         * behind the same version check.
         */
        private var activeServiceType: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            }
            else {
                0
            }

        /**
         * Used only to turn a service-type bitmask into readable log text.
         */
        private enum class EForegroundServiceType(val value: Int) {
            DATA_SYNC(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC),
            MEDIA_PLAYBACK(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK),
            PHONE_CALL(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL),
            LOCATION(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION),
            CONNECTED_DEVICE(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE),
            MEDIA_PROJECTION(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION),
            CAMERA(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA),
            MICROPHONE(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE),
            HEALTH(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH),
            MESSAGING(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING),
            SYSTEM_EXEMPTED(ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED),
            SHORT_SERVICE(ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE),
            SPECIAL_USE(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

            companion object {
                /**
                 * Walks the constants in declaration order and joins the names of the bits set in
                 * the mask with "|". For example, a mask holding the microphone and special-use
                 * bits gives "MICROPHONE|SPECIAL_USE", and a mask of 0 gives an empty string.
                 */
                fun toString(serviceType: Int): String {
                    var s = ""
                    EForegroundServiceType.values().forEach { type ->
                        if ((type.value and serviceType) > 0) {
                            if (s.isNotEmpty()) {
                                s += "|"
                            }
                            s += type.name
                        }
                    }
                    return s
                }
            }
        }

        /**
         * Creates a low-importance channel with badges turned off. If the channel id already
         * exists, Android keeps the importance the user chose and updates only the name and
         * description.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannel(getString: (id: Int) -> String, notificationManager: NotificationManagerCompat) {
            val channelName = getString(R.string.tNotificationChannelConnectivityTitle)
            val channelDescription = getString(R.string.tNotificationChannelConnectivityDescription)
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            channel.description = channelDescription
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel)
        }

        /**
         * Puts the service into the foreground with a fixed "starting application" text before any
         * account state has been evaluated. A later updateAccountNotification call replaces it
         * under the same notification id.
         */
        fun createTemporaryStatus(service: ControllersService) {
            val getString: (Int) -> String = { id -> service.getString(id) }
            val nm = NotificationManagerCompat.from(service)
            createChannel(getString, nm)

            val statusNotification = NotificationCompat.Builder(service, channelId)

            val notifyIntent = Intent(service, ModuleClassFinder.getInstance().mainActivityClass)
            // Request code 0 and FLAG_CANCEL_CURRENT match the pending intent built in
            // updateAccountNotification, so whichever is built later cancels the earlier one.
            val notifyPendingIntent = PendingIntent.getActivity(service, 0, notifyIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)

            statusNotification.setContentIntent(notifyPendingIntent)
            statusNotification.setSmallIcon(R.drawable.ic_stat_notify_notregistered)

            statusNotification.setWhen(System.currentTimeMillis())
            statusNotification.setContentTitle(service.resources.getString(R.string.tStatusBarNotification))
            statusNotification.setContentText(service.resources.getString(R.string.tStartingApplication))
            statusNotification.setPriority(NotificationCompat.PRIORITY_HIGH)
            statusNotification.setOngoing(true)
            statusNotification.setCategory(NotificationCompat.CATEGORY_STATUS)
            Log.d("Starting service in foreground. Temporary status")
            // Failures are logged and swallowed, so a refused startForeground does not stop
            // service creation. In that case the id is not added to the active map.
            try {
                // Issue the notification.
                val notification = statusNotification.build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    service.startForeground(notificationId,
                        notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                    // Records the type used, so that later updates start from special use and can
                    // decide whether to switch to microphone.
                    activeServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                }
                else {
                    service.startForeground(notificationId, notification)
                }
                Log.d("Started service in foreground. Temporary status")

                NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.Ongoing, notificationId)
            }
            catch (ex: Exception) {
                Log.e("Starting service failed:", ex)
            }
        }
    }

    /**
     * Cached so that observers without a network event of their own can rebuild the status with
     * the last known type. The init block reads it again.
     */
    private var mNetworkType = networkStateReceiver.activeNetworkEvent.getNetworkType()

    private val accountsChangeObserver: IAccountsChangeObserver =
        IAccountsChangeObserver { changes ->
            Log.d("onAccountsChanged changes: $changes, network: $mNetworkType")
            // Any change to the account set triggers a full rebuild of the status from the current
            // counts.
            updateAccountNotification(mNetworkType)
        }

    private val accountsStateObserver: IAccountsStateObserver =
        object : IAccountsStateObserver {
            override fun onChannelStateChanged(
                account: Account,
                channel: AbstractRegistrationManager.RegistrationChannelId,
                state: IRegistrationChannelState
            ) {
                // Channel changes while the account is still Registering are skipped, so the
                // status is not rebuilt for transient steps. It is redrawn once the account
                // settles into another state.
                if (account.state != ERegistrationState.Registering) {
                    Log.d("onChannelStateChanged account: $account , channel: $channel , state: $state, network: $mNetworkType")
                    updateAccountNotification(mNetworkType)
                }
            }

            // Account state changes alone do not rebuild the status; only channel changes and
            // account set changes do.
            override fun onStateChanged(account: Account, state: ERegistrationState) {
            }
        }

    /**
     * Only grants pass the filter, and revocations are ignored. On API 34 and above a grant
     * reposts the status, so the service type can be raised to microphone when the app is in the
     * foreground.
     */
    private val recordAudioPermissionDisposable: Disposable =
        permissionsObservable.recordAudio
            .filter { granted -> granted }
            .subscribe(Consumer<Boolean> { _ -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) setupNotification() },
                Consumer<Throwable> { x -> Log.e("Record audio permission error", x) })

    /**
     * While false, every call to updateAccountNotification returns at once, so no source of events
     * can post the status.
     */
    private var mNotificationsStatusEnabled: Boolean =
        settings.getBool(ESetting.NotificationsStatusEnabled)
    private var mSettingsObserver: ISettingsObserver
    private var networkDisposable: Disposable? = null
    private val localeChangedDisposable: Disposable
    private val backgroundOrForegroundDisposable: Disposable

    init {
        mNetworkType = networkStateReceiver.activeNetworkEvent.getNetworkType()
        // The channel must exist before anything is posted on it, so it is created before any
        // subscription below can trigger a post.
        createChannel(getString, notificationManager)

        // Turning the setting on rebuilds the status at once. Turning it off removes the
        // notification by leaving the foreground, and the service object itself is not stopped
        // here.
        mSettingsObserver = ISettingsObserver {
            set ->  if (set.contains(ESetting.NotificationsStatusEnabled)) {
                mNotificationsStatusEnabled = settings.getBool(ESetting.NotificationsStatusEnabled)
                if (mNotificationsStatusEnabled) {
                    Log.v("onSettingsChanged network: $mNetworkType")
                    updateAccountNotification(mNetworkType)
                }
                else {
                    ControllersService.get()?.stopForeground(STOP_FOREGROUND_REMOVE)
                }
            }
        }

        // Events are received on an io thread and handled on the main thread, so updates to
        // mNetworkType and the rebuilds happen on the main thread.
        networkDisposable = networkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { x -> Log.e("Network event error", x) },
                onComplete = { Log.d("Network events completed") },
                onNext = { event ->
                    mNetworkType = event.getNetworkType()
                    updateAccountNotification(mNetworkType)
                }
            )


        // The observer is attached weakly, so the mSettingsObserver field is what keeps it alive.
        // Storing the observer only in a local variable would let it be collected and setting
        // changes would be missed.
        settings.attachWeakObserver(mSettingsObserver,
            setOf(ESetting.NotificationsStatusEnabled))

        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountsStateObserver)
        // A rebuild reads every string from resources again, so the status text follows the new
        // locale.
        localeChangedDisposable = localeChangedObservable.subscribe(Consumer<GenericSignal> {
            setupNotification()
        }, Consumer<Throwable> { x ->
            Log.e("Locale change error", x)
        })

        // Only the move to the foreground reposts. This is the moment when the microphone service
        // type can be taken, because updateAccountNotification checks the foreground state.
        backgroundOrForegroundDisposable = backgroundOrForegroundObservable.observable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<BackgroundOrForegroundState> { x ->
                if (x == BackgroundOrForegroundState.Foreground) {
                    setupNotification()
                }
            }, Consumer<Throwable> { e -> throw RuntimeException(e) })
    }

    /**
     * Public entry point that rebuilds the status from the cached network type.
     */
    fun setupNotification() {
        updateAccountNotification(mNetworkType)
    }

    /**
     * Calls stopForeground with the remove flag, so the notification disappears before the
     * observers are detached.
     */
    fun destroy() {
        ControllersService.get()?.stopForeground(STOP_FOREGROUND_REMOVE)
        accounts.detachChangeObserver(accountsChangeObserver)
        accounts.detachStateObserver(accountsStateObserver)
        localeChangedDisposable?.dispose()
        networkDisposable?.dispose()
        recordAudioPermissionDisposable.dispose()
        backgroundOrForegroundDisposable?.dispose()
    }

    /**
     * Counts accounts by registration and push state, picks the icon, text, priority and tap
     * action from those counts and the network type, then reposts the notification as the
     * foreground notification. The tap action is set only for states that need the user to look at
     * their accounts.
     */
    private fun updateAccountNotification(eNetworkType: NetworkStateReceiver.ENetworkType) {
        if (!mNotificationsStatusEnabled) {
            return
        }

        Log.d("Account registration status changed, network type: $eNetworkType")

        val title = mAppContext.getString(R.string.tStatusBarNotification)
        var text: String? = null
        var iconIndex: Int
        var priority = Notification.PRIORITY_DEFAULT
        var intentAction: String? = null
        val showAccountsAction = "INTENT_ACTION_SHOW_ACCOUNTS"

        val primaryAccount = accounts.primaryAccount
        val accountsCount = accounts.accounts.size
        var registeredAccounts = 0

        var accountsWithPush = 0
        var accountsWithPushFailed = 0

        // Each account is counted in at most one bucket, checked in this order: actively
        // registered, then push active, then push failed. For example, one active SIP account, one
        // with active push and one with failed push give registered 1, push 1 and failed 1.
        for (account in accounts.accounts) {
            if (AccountsFilter.ACTIVE_SIP.pass(account) || AccountsFilter.ACTIVE_XMPP.pass(account)) {
                registeredAccounts++
            } else if (AccountsFilter.SIP_ACTIVE_PUSH.pass(account) || AccountsFilter.XMPP_ACTIVE_PUSH.pass(account)
                || account.isStrettoTunnelAccountEnabled) {
                accountsWithPush++
            } else if (AccountsFilter.SIP_FAILED_PUSH.pass(account) || AccountsFilter.XMPP_FAILED_PUSH.pass(account)) {
                accountsWithPushFailed++
            }
        }

        // True whenever some account is not actively registered, which includes accounts that are
        // only reachable by push.
        val partialAccountRegistered = registeredAccounts < accountsCount

        // No active XMPP account and at least one XMPP account failed to register
        var xmppFailedAccounts = false
        // The XMPP failure flag is set only when no XMPP account is active and at least one XMPP
        // account is in RegistrationFailed.
        if (accounts.getAccounts(AccountsFilter.ACTIVE_XMPP).size == 0) {
            for (account in accounts.getAccounts(AccountsFilter.XMPP)) {
                if (account.state == ERegistrationState.RegistrationFailed) {
                    xmppFailedAccounts = true
                    break
                }
            }
        }

        // No account is actively registered, so the status can only report push reachability or a
        // logged-out or failed state.
        if (registeredAccounts == 0) {
            if (settings.getBool(ESetting.FeaturePush) && (accountsWithPush > 0 || accountsWithPushFailed > 0)) {
                // Exactly one push account: with push 1 and failed 1 it shows the combined count
                // text with the accounts action, and with push 1 and failed 0 it shows the single
                // push text.
                if (accountsWithPush == 1) {
                    iconIndex = R.drawable.ic_stat_notify_push

                    text = if (accountsWithPushFailed > 0) {
                        intentAction = showAccountsAction
                        String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed), accountsWithPush, accountsWithPushFailed)
                    } else {
                        mAppContext.getString(R.string.tSingleLoggedInPush)
                    }
                    if (eNetworkType == ENetworkType.NONE) {
                        iconIndex = R.drawable.ic_stat_notify_notregistered
                        text += " - " + mAppContext.getString(R.string.tNoDataNetworkAvailable)
                    }
                    priority = Notification.PRIORITY_HIGH
                } else {
                    // Push count is 0 or more than 1. For example, push 0 and failed 2 give the
                    // not-registered icon and the multiple-failed text with 2. Push 0 and failed 1
                    // give the single-failed text.
                    iconIndex = if (accountsWithPushFailed <= 0) {
                        R.drawable.ic_stat_notify_push
                    } else {
                        R.drawable.ic_stat_notify_notregistered
                    }

                    text = if (accountsWithPushFailed > 0) {
                        if (accountsWithPush > 0) {
                            String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed), accountsWithPush, accountsWithPushFailed)
                        } else if (accountsWithPushFailed == 1)
                            mAppContext.getString(R.string.tSinglePushFailed)
                        else
                            String.format(mAppContext.getString(R.string.tMultiplePushFailed), accountsWithPushFailed)
                    } else {
                        String.format(mAppContext.getString(R.string.tMultipleLoggedInPush), accountsWithPush)
                    }

                    // The no-network suffix and icon are added only when nothing failed. A failure
                    // takes the accounts action instead.
                    if (accountsWithPushFailed > 0) {
                        intentAction = showAccountsAction
                    } else if (eNetworkType == ENetworkType.NONE) {
                        iconIndex = R.drawable.ic_stat_notify_notregistered
                        text += " - " + mAppContext.getString(R.string.tNoDataNetworkAvailable)
                    }
                    priority = Notification.PRIORITY_HIGH
                }
            } else {
                // No push applies here. A failed primary account, or failed XMPP with none active,
                // gives the failure text at default priority; any other case shows logged out at
                // high priority.
                iconIndex = R.drawable.ic_stat_notify_notregistered

                if ((primaryAccount != null && primaryAccount.state == ERegistrationState.RegistrationFailed)
                    || xmppFailedAccounts) {
                    text = mAppContext.getString(R.string.tAccountRegistrationFailed)

                    val wifiRegistration =
                        settings.getBool(ESetting.FeatureWifiOnlyRegistration)
                    // With wifi-only registration on, any network other than Wi-Fi, including
                    // none, swaps in the check-Wi-Fi text.
                    if (wifiRegistration) {
                        Log.d("FeatureWifiOnlyRegistration eNetworkType: $eNetworkType")
                        if (eNetworkType != ENetworkType.WIFI) {
                            text = mAppContext.getString(R.string.tCheckYourWiFi)
                        }
                    }
                } else {
                    text = mAppContext.getString(R.string.tLoggedOut)
                    priority = Notification.PRIORITY_HIGH
                }
                intentAction = showAccountsAction
            }
        } else {
            // A missing primary account counts as registered. The primary is treated as not
            // registered only when it exists and is Unregistered or RegistrationFailed.
            val isPrimaryAccountRegistered = !((primaryAccount != null) && ((primaryAccount.state == ERegistrationState.Unregistered) || (primaryAccount.state ==
                ERegistrationState.RegistrationFailed)))

            // A primary account that is down, together with some account that is not active, gives
            // the partially logged-in text, whatever the push counts are.
            if (!isPrimaryAccountRegistered && partialAccountRegistered) {
                iconIndex = R.drawable.ic_stat_notify_registered
                text = mAppContext.getString(R.string.tPartialLoggedIn)
                priority = Notification.PRIORITY_HIGH
                intentAction = showAccountsAction
            } else if (registeredAccounts == 1) {
                if (accountsWithPush > 0) {
                    iconIndex = R.drawable.ic_stat_notify_push
                    text = if (accountsWithPushFailed > 0 ) {
                        intentAction = showAccountsAction
                        String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed), registeredAccounts, accountsWithPush, accountsWithPushFailed)
                    }
                    else
                        String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush), registeredAccounts, accountsWithPush)
                } else {
                    iconIndex = R.drawable.ic_stat_notify_registered
                    text = if (accountsWithPushFailed > 0) {
                        intentAction = showAccountsAction
                        String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed), registeredAccounts, accountsWithPushFailed)
                    } else {
                        mAppContext.getString(R.string.tSingleLoggedIn)
                    }
                }
                priority = Notification.PRIORITY_HIGH
            } else if (registeredAccounts > 1) {
                if (accountsWithPush > 0) {
                    iconIndex = R.drawable.ic_stat_notify_push
                    text = if (accountsWithPushFailed > 0) {
                        intentAction = showAccountsAction
                        String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed), registeredAccounts, accountsWithPush, accountsWithPushFailed)
                    } else {
                        String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush), registeredAccounts, accountsWithPush)
                    }
                    priority = Notification.PRIORITY_HIGH
                } else {
                    iconIndex = R.drawable.ic_stat_notify_registered
                    if (accountsWithPushFailed <= 0) {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedIn), registeredAccounts)
                    } else {
                        text = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed), registeredAccounts, accountsWithPushFailed)
                        intentAction = showAccountsAction
                    }
                    priority = Notification.PRIORITY_HIGH
                }
            } else {
                iconIndex = 0
                priority = Notification.PRIORITY_HIGH
            }
        }

        // The timestamp is refreshed on every rebuild, so the shown time is the time of the last
        // status change.
        val notifTime = System.currentTimeMillis()

        val statusNotification = NotificationCompat.Builder(mAppContext, channelId)

        // The action stays null unless some account needs attention. It is the only part of the
        // tap intent that changes between states.
        val notifyIntent = Intent(mAppContext, ModuleClassFinder.getInstance().mainActivityClass)
        notifyIntent.setAction(intentAction)
        Log.d("status notification text: $text")
        // The intent is immutable, so an updated action cannot be merged into an existing pending
        // intent. FLAG_CANCEL_CURRENT drops the old one so that taps use the new action.
        val notifyPendingIntent = PendingIntent.getActivity(mAppContext, 0, notifyIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)

        statusNotification.setContentIntent(notifyPendingIntent)
        statusNotification.setSmallIcon(iconIndex)
            .setWhen(notifTime)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(priority)
        statusNotification.setOngoing(true)
        statusNotification.setCategory(NotificationCompat.CATEGORY_STATUS)

        Log.d("Starting service in foreground.")
        try {
            // Issue the notification.
            val notification = statusNotification.build()
            // Without a running service nothing is posted and the id is not added to the active
            // map. The status appears again only on the next trigger.
            val service = ControllersService.get()
            if(service == null) {
                Log.e("No service.")
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Log.d("Foreground service type: " + EForegroundServiceType.toString(activeServiceType))
                // Once the microphone bit is set, the type is kept. Otherwise the microphone type
                // is chosen only when record-audio permission is held and the app is in the
                // foreground. For example, special use with permission granted while in the
                // foreground switches to microphone and stays there after the app goes to the
                // background.
                if ((activeServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) == 0) {
 // Microphone service cannot be replaced
                    val newActiveServiceType = if (permissionChecker.recordAudio && (BriaGraph.backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Foreground)) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    } else {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    }
                    if (activeServiceType != newActiveServiceType) {
                        activeServiceType = newActiveServiceType
                        Log.d(
                            "Foreground service type changed to: " + EForegroundServiceType.toString(
                                newActiveServiceType
                            )
                        )
                    }
                }
                // Posting under the same id replaces the showing notification and applies the
                // current service type at the same time.
                service.startForeground(notificationId, notification, activeServiceType)
            }
            else {
                service.startForeground(notificationId, notification)
                Log.d("Started service in foreground.")
            }

            // Marks the id as an active ongoing notification after every successful repost.
            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.Ongoing, notificationId)
        }
        catch (ex: Exception) {
            // Exceptions from building or from startForeground are logged only, and the previous
            // notification stays as it was.
            Log.e("Starting service failed: ", ex)
        }
    }
}
