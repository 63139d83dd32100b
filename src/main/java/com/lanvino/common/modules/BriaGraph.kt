/*
 * Holds the app's shared objects as one process-wide singleton and builds each member on first
 * read through Kotlin's lazy delegate, so creating one member also creates every member its
 * constructor reads. init must store the application before anything reads application, settings
 * or any member built from them. Members depend on each other only through these properties, so
 * declaration order does not matter and dependencies are resolved at first use. Objects that need
 * cleanup can be added to a shutdown list that runShutdownActions drains once, in registration
 * order. Each member is exposed twice, as a property and as an explicit get function, so Kotlin
 * and Java callers read the same instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.BriaApplication
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.notification.NotificationStatus
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable
import com.lanvino.common.messagingandpresence.UseCaseHandleErrorDeliveredByFcmForSipMessageSend
import com.lanvino.common.sns.SnsCommandHandler
import com.lanvino.common.sns.UseCaseHandleSnsPushMessage
import com.lanvino.common.feature.BlockSendingOfVideoWhenScreenIsOff
import androidx.room.Room
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.ESetting
import android.content.pm.PackageManager
import com.lanvino.common.analytics.TrackTelecomFrameworkIntegration
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.androidcontacts.Brace13538Fix
import com.lanvino.common.sns.SnsHttpApi
import kotlinx.coroutines.flow.flowOf
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import com.lanvino.common.analytics.BackgroundVsForegroundAnalytics
import com.lanvino.common.controller.briaapi.BriaServerController
import com.lanvino.common.controller.phone.CallControl
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.ssm.SsmController
import com.lanvino.common.feature.Brace15128Fix
import com.lanvino.common.feature.FileDownloads
import com.lanvino.common.feature.GoodReviewDriver
import com.lanvino.common.feature.LogoutWhenCharging
import com.lanvino.common.modules.android.AndroidSoundInfo
import com.lanvino.common.modules.android.AppShortcuts
import com.lanvino.common.modules.android.NetworkTrafficMonitor
import com.lanvino.common.modules.android.ProximityManager
import com.lanvino.common.modules.android.SmartWatchDetector
import com.lanvino.common.notification.NotificationVM
import com.lanvino.common.notification.StrettoNotificationService
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PttWifiPerformanceLogger
import com.lanvino.common.pushtotalk.aina.AinaAdapter
import com.lanvino.common.feature.AddGpsSipHeader
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionsObservable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.util.regex.Pattern
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.uiframework.theme.Theme
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddyPresenceController
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.remotestorage.xmppsync.XmppSyncModule
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.notification.NotificationBuddyRequests
import com.lanvino.common.notification.NotificationIncomingCall
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.controller.im.chatroom.ChatRoomController
import java.util.concurrent.Executors
import com.lanvino.common.controller.contacts.ldap.LdapDatabaseApi
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.CallActivityStarter
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.sdkwrapper.LetSdkKnowOfPermissions
import com.lanvino.common.sdkwrapper.MediaEncryption
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.device.DeviceFeatures
import com.lanvino.common.analytics.cp.CpAnalytics
import com.lanvino.common.analytics.cp.db.CpAnalyticsDatabase
import com.lanvino.common.wizard.WizardManager
import com.lanvino.common.analytics.TrackCallHandover
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.GuiVisibilityStore
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.PhotoUriHelper

import com.lanvino.common.controller.accounts.core.AccountsFlowable
import com.lanvino.common.authentication.ThirdPartyLauncherSupport
import com.lanvino.common.messagingandpresence.UseCaseOneOnOneConversationNotificationDismissed
import com.lanvino.common.messagingandpresence.UseCaseReplyToChatRoomFromNotification
import com.lanvino.common.messagingandpresence.UseCaseReplyToGroupChatFromNotification
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification
import com.lanvino.common.notification.NotificationActionDispatcher
import java.util.concurrent.ExecutorService
/**
 * The app's object graph: each member is created on first use. Kotlin reads a member as `BriaGraph.x`
 * or `BriaGraph.getX()`, Java as `BriaGraph.INSTANCE.getX()`.
 */
object BriaGraph {
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, which
     * every lazy member built from the application passes on.
     */
    private lateinit var app: BriaApplication
    /**
     * Guarded by its own monitor in both registerForShutdown and runShutdownActions, so
     * registrations from any thread are not lost.
     */
    private val shutdownActions = mutableListOf<() -> Unit>()

    /**
     * Must run before the first read of any member that uses the application. A second call
     * replaces the application but leaves already created members as they were.
     */
    fun init(application: BriaApplication) {
        app = application
    }

    /** [onShutdown] runs with [module] when the application shuts down. */
    fun <T> registerForShutdown(module: T, onShutdown: (T) -> Unit): T {
        // The stored closure captures module, so the list keeps module reachable until the actions
        // are run.
        synchronized(shutdownActions) { shutdownActions.add { onShutdown(module) } }
        // Returning module lets a caller wrap a constructor call and register it in one
        // expression.
        return module
    }

    /**
     * Runs each registered action once; a later call runs only actions registered after the
     * previous drain.
     */
    fun runShutdownActions() {
        // The list is copied and cleared under the lock, and the actions then run outside it. An
        // action can therefore call registerForShutdown without deadlock, and its new action waits
        // for the next call instead of running now.
        val actions = synchronized(shutdownActions) { shutdownActions.toList().also { shutdownActions.clear() } }
        // Actions run in registration order, for example module A registered before B has A's
        // action run first.
        actions.forEach { it() }
    }

    /**
     * The JvmName gives the property getter the JVM name application, so it does not clash with
     * the explicit getApplication function below, which would otherwise have the same JVM
     * signature. The same pairing is repeated for every member.
     */
    @get:JvmName("application") val application: BriaApplication get() = app
    fun getApplication() = application

    @get:JvmName("backgroundOrForegroundObservable") val backgroundOrForegroundObservable by lazy { BackgroundOrForegroundObservable(application) }
    fun getBackgroundOrForegroundObservable() = backgroundOrForegroundObservable

    /**
     * Not lazy: Settings.get is called on every read, so this property caches nothing itself.
     */
    @get:JvmName("settings") val settings: Settings get() = Settings.get(application)
    fun getSettings() = settings

    @get:JvmName("systemServices") val systemServices by lazy { SystemServices(application) }
    fun getSystemServices() = systemServices

    @get:JvmName("permissionChecker") val permissionChecker by lazy { PermissionChecker(application, systemServices) }
    fun getPermissionChecker() = permissionChecker

    @get:JvmName("notificationManager") val notificationManager: NotificationManager by lazy { application.getSystemService(NotificationManager::class.java) }
    fun getNotificationManager() = notificationManager

    /**
     * Built from settings, so it reads Settings.get once, at its own creation.
     */
    @get:JvmName("remoteDebugController") val remoteDebugController by lazy { RemoteDebugController(settings) }
    fun getRemoteDebugController() = remoteDebugController

    @get:JvmName("ssmController") val ssmController by lazy { SsmController() }
    fun getSsmController() = ssmController

    @get:JvmName("pttConversations") val pttConversations by lazy { PttConversations() }
    fun getPttConversations() = pttConversations

    @get:JvmName("pttCallHead") val pttCallHead by lazy { PttCallHead() }
    fun getPttCallHead() = pttCallHead

    @get:JvmName("ainaAdapter") val ainaAdapter by lazy { AinaAdapter(application.getSystemService(BluetoothManager::class.java)) }
    fun getAinaAdapter() = ainaAdapter

    @get:JvmName("pttWifiPerformanceLogger") val pttWifiPerformanceLogger by lazy { PttWifiPerformanceLogger(application.getSystemService(WifiManager::class.java)) }
    fun getPttWifiPerformanceLogger() = pttWifiPerformanceLogger

    @get:JvmName("networkTrafficMonitor") val networkTrafficMonitor by lazy { NetworkTrafficMonitor() }
    fun getNetworkTrafficMonitor() = networkTrafficMonitor

    /**
     * Only names the folder; FileDownloads creates it with mkdirs when ensureStarted is called.
     */
    @get:JvmName("fileDownloads") val fileDownloads by lazy { FileDownloads(File(application.filesDir, "downloads")) }
    fun getFileDownloads() = fileDownloads

    @get:JvmName("androidSoundInfo") val androidSoundInfo by lazy { AndroidSoundInfo() }
    fun getAndroidSoundInfo() = androidSoundInfo

    @get:JvmName("proximityManager") val proximityManager by lazy { ProximityManager(application.getSystemService(SensorManager::class.java)) }
    fun getProximityManager() = proximityManager

    @get:JvmName("goodReviewDriver") val goodReviewDriver by lazy { GoodReviewDriver() }
    fun getGoodReviewDriver() = goodReviewDriver

    /** The URI schemes the app places calls to. */
    @get:JvmName("cpcCallingSchemesPattern") val cpcCallingSchemesPattern: Pattern by lazy { Pattern.compile("^(sip|sips|tel|callto):", Pattern.CASE_INSENSITIVE) }
    fun getCpcCallingSchemesPattern() = cpcCallingSchemesPattern

    @get:JvmName("shortcutManager") val shortcutManager by lazy { AppShortcuts(application) }
    fun getShortcutManager() = shortcutManager

    @get:JvmName("smartWatchDetector") val smartWatchDetector by lazy { SmartWatchDetector(application.packageManager) }
    fun getSmartWatchDetector() = smartWatchDetector

    /**
     * thirdPartyLauncherSupport is declared further down; with lazy this is fine, because it is
     * only read when this initializer runs.
     */
    @get:JvmName("logoutWhenCharging") val logoutWhenCharging by lazy { LogoutWhenCharging(application, settings, thirdPartyLauncherSupport) }
    fun getLogoutWhenCharging() = logoutWhenCharging

    @get:JvmName("notificationVM") val notificationVM by lazy { NotificationVM() }
    fun getNotificationVM() = notificationVM

    @get:JvmName("backgroundVsForegroundAnalytics") val backgroundVsForegroundAnalytics by lazy { BackgroundVsForegroundAnalytics(backgroundOrForegroundObservable) }
    fun getBackgroundVsForegroundAnalytics() = backgroundVsForegroundAnalytics

    @get:JvmName("briaServerController") val briaServerController by lazy { BriaServerController() }
    fun getBriaServerController() = briaServerController

    @get:JvmName("callControl") val callControl by lazy { CallControl() }
    fun getCallControl() = callControl

    @get:JvmName("brace15128Fix") val brace15128Fix by lazy { Brace15128Fix() }
    fun getBrace15128Fix() = brace15128Fix

    @get:JvmName("strettoNotificationService") val strettoNotificationService by lazy { StrettoNotificationService() }
    fun getStrettoNotificationService() = strettoNotificationService

    /**
     * Typed as the IAccounts interface, so callers see only that interface even though
     * Accounts.get builds the instance.
     */
    @get:JvmName("accounts") val accounts: IAccounts by lazy { Accounts.get(application) }
    fun getAccounts() = accounts

    /**
     * The subscription check is passed as a lambda, so billingCtrl is created only when the
     * license controller first calls it, not when the license controller is built.
     */
    @get:JvmName("licenseController") val licenseController by lazy { LicenseController(settings) { billingCtrl.isSubscribed } }
    fun getLicenseController() = licenseController
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and its other
     * children. Dispatchers.Main runs launched work on the main thread unless a coroutine switches
     * dispatcher.
     */
    @get:JvmName("appScope") val appScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    fun getAppScope() = appScope

    @get:JvmName("permissionsObservable") val permissionsObservable by lazy { PermissionsObservable(application, permissionChecker) }
    fun getPermissionsObservable() = permissionsObservable

    /**
     * Creating this also creates appScope, backgroundOrForegroundObservable, permissionChecker and
     * permissionsObservable if they do not exist yet, since all are read as constructor arguments.
     */
    @get:JvmName("addGpsSipHeader") val addGpsSipHeader by lazy { AddGpsSipHeader(appScope, application, settings, backgroundOrForegroundObservable, permissionChecker, permissionsObservable) }
    fun getAddGpsSipHeader() = addGpsSipHeader

    @get:JvmName("networkStateReceiver") val networkStateReceiver by lazy { NetworkStateReceiver(application) }
    fun getNetworkStateReceiver() = networkStateReceiver

    @get:JvmName("androidContactsChangeNotifier") val androidContactsChangeNotifier by lazy { AndroidContactsChangeNotifier(application.contentResolver, permissionsObservable) }
    fun getAndroidContactsChangeNotifier() = androidContactsChangeNotifier

    /** Glide's disk cache of contact images. */
    @get:JvmName("brace13538Fix") val brace13538Fix by lazy { Brace13538Fix(androidContactsChangeNotifier, File(application.cacheDir, "image_manager_disk_cache")) }
    fun getBrace13538Fix() = brace13538Fix

    @get:JvmName("snsHttpApi") val snsHttpApi by lazy { SnsHttpApi() }
    fun getSnsHttpApi() = snsHttpApi

    @get:JvmName("trackTelecomFrameworkIntegration") val trackTelecomFrameworkIntegration by lazy {
        // The telecom feature check runs once at creation, and flowOf emits that single Boolean
        // and completes.
        TrackTelecomFrameworkIntegration(appScope, settings, flowOf(application.packageManager.hasSystemFeature(PackageManager.FEATURE_TELECOM)))
    }
    fun getTrackTelecomFrameworkIntegration() = trackTelecomFrameworkIntegration
    @get:JvmName("clientConfig") val clientConfig by lazy { ClientConfig() }
    fun getClientConfig() = clientConfig

    /**
     * Reads accounts, so building provisioning also creates the accounts instance.
     */
    @get:JvmName("provisioning") val provisioning by lazy { Provisioning(application, settings, accounts) }
    fun getProvisioning() = provisioning
    @get:JvmName("theme") val theme by lazy { Theme(application) }
    fun getTheme() = theme
    @get:JvmName("imData") val imData by lazy { ImData() }
    fun getImData() = imData

    @get:JvmName("xmppBuddies") val xmppBuddies by lazy { XmppBuddies(accounts) }
    fun getXmppBuddies() = xmppBuddies

    @get:JvmName("buddyRequests") val buddyRequests by lazy { BuddyRequests() }
    fun getBuddyRequests() = buddyRequests

    /**
     * XmppChatApi gets its own new single-thread executor, separate from imExecutor, while
     * ChatRoomController shares imExecutor with the notification reply use cases.
     */
    @get:JvmName("chatApi") val chatApi by lazy {
        ChatApi(XmppChatApi(Executors.newSingleThreadExecutor(), accounts, imData, xmppBuddies, isComposingSource), accounts, imData,
            ChatRoomController(accounts, imData.chatRepo, imExecutor))
    }
    fun getChatApi() = chatApi
    /**
     * Has no get function, so Java reads it through the JvmName getter isComposingSource().
     */
    @get:JvmName("isComposingSource") val isComposingSource by lazy { IsComposingSource() }

    @get:JvmName("xmppSyncModule") val xmppSyncModule by lazy { XmppSyncModule() }
    fun getXmppSyncModule() = xmppSyncModule

    @get:JvmName("sipBuddyPresenceController") val sipBuddyPresenceController by lazy { SipBuddyPresenceController() }
    fun getSipBuddyPresenceController() = sipBuddyPresenceController

    @get:JvmName("notificationsHandler") val notificationsHandler by lazy { NotificationsHandler(application, imData) }
    fun getNotificationsHandler() = notificationsHandler

    @get:JvmName("notificationBuddyRequests") val notificationBuddyRequests by lazy { NotificationBuddyRequests() }
    fun getNotificationBuddyRequests() = notificationBuddyRequests

    /** There is no BroadworksModule while the BroadWorks feature is off. */
    @get:JvmName("broadWorksModule") val broadWorksModule: BroadworksModule? by lazy { if (settings.getBool(ESetting.FeatureBroadWorks)) BroadworksModule(settings) else null }
    fun getBroadWorksModule() = broadWorksModule

    @get:JvmName("ldapDataBaseApi") val ldapDataBaseApi by lazy { LdapDatabaseApi() }
    fun getLdapDataBaseApi() = ldapDataBaseApi

    /** Null unless ESetting.FeatureLdap is on when first read. */
    @get:JvmName("ldapModule") val ldapModule by lazy(BriaGraphLdapModuleFactory)
    fun getLdapModule() = ldapModule
    @get:JvmName("phoneCtrl") val phoneCtrl by lazy { PhoneController() }
    fun getPhoneCtrl() = phoneCtrl

    @get:JvmName("videoController") val videoController by lazy { VideoController() }
    fun getVideoController() = videoController

    @get:JvmName("ownPresenceManager") val ownPresenceManager by lazy { OwnPresenceManager() }
    fun getOwnPresenceManager() = ownPresenceManager

    @get:JvmName("toaster") val toaster by lazy { Toaster(application) }
    fun getToaster() = toaster

    @get:JvmName("device") val device by lazy { Device() }
    fun getDevice() = device

    @get:JvmName("deviceFeatures") val deviceFeatures by lazy { DeviceFeatures() }
    fun getDeviceFeatures() = deviceFeatures

    @get:JvmName("mediaEncryption") val mediaEncryption by lazy { MediaEncryption(accounts) }
    fun getMediaEncryption() = mediaEncryption

    @get:JvmName("letSdkKnowOfPermissions") val letSdkKnowOfPermissions by lazy { LetSdkKnowOfPermissions(appScope, permissionsObservable) }
    fun getLetSdkKnowOfPermissions() = letSdkKnowOfPermissions

    @get:JvmName("callHeads") val callHeads by lazy { CallHeadController() }
    fun getCallHeads() = callHeads

    @get:JvmName("callActivityStarter") val callActivityStarter by lazy { CallActivityStarter() }
    fun getCallActivityStarter() = callActivityStarter

    /**
     * Reads phoneCtrl and notificationManager, so building the incoming call notification also
     * creates the phone controller if it does not exist yet.
     */
    @get:JvmName("incomingCallNotification") val incomingCallNotification by lazy { NotificationIncomingCall(application, settings, notificationManager, phoneCtrl) }
    fun getIncomingCallNotification() = incomingCallNotification

    @get:JvmName("collaborationController") val collaborationController by lazy { CollaborationController() }
    fun getCollaborationController() = collaborationController

    /**
     * Receives the same VideoController instance as videoController, so both see one
     * isSendingBlocked flag.
     */
    @get:JvmName("blockSendingOfVideoWhenScreenIsOff") val blockSendingOfVideoWhenScreenIsOff by lazy { BlockSendingOfVideoWhenScreenIsOff(application, videoController) }
    fun getBlockSendingOfVideoWhenScreenIsOff() = blockSendingOfVideoWhenScreenIsOff
    /**
     * Room.databaseBuilder only configures the database; the file named here is opened when the
     * database is first used.
     */
    @get:JvmName("cpAnalyticsDatabase") val cpAnalyticsDatabase by lazy { Room.databaseBuilder(application, CpAnalyticsDatabase::class.java, "cp_analytics.db").build() }
    fun getCpAnalyticsDatabase() = cpAnalyticsDatabase

    @get:JvmName("cpAnalytics") val cpAnalytics by lazy { CpAnalytics(cpAnalyticsDatabase.globalStatsDao()) }
    fun getCpAnalytics() = cpAnalytics

    @get:JvmName("wizardManager") val wizardManager by lazy { WizardManager(application) }
    fun getWizardManager() = wizardManager
    /**
     * Shared by remoteCallLogStorage and callLogRepo, so both work on one Room instance of
     * calllog.db.
     */
    @get:JvmName("callLogDatabase") val callLogDatabase by lazy { Room.databaseBuilder(application, CallLogDatabase::class.java, "calllog.db").build() }
    fun getCallLogDatabase() = callLogDatabase

    @get:JvmName("remoteCallLogStorage") val remoteCallLogStorage by lazy {
        CallLogRemoteStorage(settings, accounts, callLogDatabase, backgroundOrForegroundObservable, application)
    }
    fun getRemoteCallLogStorage() = remoteCallLogStorage
    @get:JvmName("trackCallHandover") val trackCallHandover by lazy { TrackCallHandover() }
    fun getTrackCallHandover() = trackCallHandover

    /**
     * callsApi is read through a lambda each time it is needed, so the handler sees phoneCtrl's
     * current callsApi rather than the value at creation.
     */
    @get:JvmName("snsCommandHandler") val snsCommandHandler by lazy { SnsCommandHandler({ phoneCtrl.callsApi }, collaborationController, provisioning) }
    fun getSnsCommandHandler() = snsCommandHandler

    /**
     * Not cached: each call builds a new use case around the shared snsCommandHandler.
     */
    fun useCaseHandleSnsPushMessage() = UseCaseHandleSnsPushMessage(snsCommandHandler)

    /**
     * Also a new instance per call; only imData inside it is shared.
     */
    fun useCaseHandleErrorDeliveredByFcmForSipMessageSend() = UseCaseHandleErrorDeliveredByFcmForSipMessageSend(imData)
    @get:JvmName("billingCtrl") val billingCtrl by lazy { BillingCtrl(application) }
    fun getBillingCtrl() = billingCtrl

    @get:JvmName("coordinatedEventAggregatorPublishSide") val coordinatedEventAggregatorPublishSide by lazy { CoordinatedEventAggregator() }
    fun getCoordinatedEventAggregatorPublishSide() = coordinatedEventAggregatorPublishSide

    /** Signals each change of the device's language. */
    @get:JvmName("localeChangedObservable") val localeChangedObservable: Observable<GenericSignal> by lazy {
        // Observable.create runs this block for each new upstream subscription: it registers a
        // receiver, and setCancellable unregisters it when that subscription is disposed.
        Observable.create<GenericSignal> { emitter ->
            val receiver = object : BroadcastReceiver() {
                // Each locale broadcast becomes one GenericSignal; the intent's contents are not
                // passed on.
                override fun onReceive(context: Context, intent: Intent) = emitter.onNext(GenericSignal)
            }
            // The receiver is registered on the application context, so it outlives any activity
            // that subscribes.
            application.registerReceiver(receiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
            // Without this, the receiver would stay registered after the last subscriber leaves.
            emitter.setCancellable { application.unregisterReceiver(receiver) }
        }.share()
    }
    fun getLocaleChangedObservable() = localeChangedObservable

    @get:JvmName("notificationStatus") val notificationStatus by lazy {
        // application::getString is a bound reference, so NotificationStatus resolves strings
        // against the application's current resources on each call.
        NotificationStatus(application, application::getString, localeChangedObservable, settings, NotificationManagerCompat.from(application),
            accounts, networkStateReceiver, permissionsObservable, permissionChecker, backgroundOrForegroundObservable)
    }
    fun getNotificationStatus() = notificationStatus

    /**
     * PushMessageDispatcher.observable is passed as it is, not wrapped in a lazy member.
     */
    @get:JvmName("onboardingModule") val onboardingModule by lazy { OnboardingModule(application, settings, provisioning, PushMessageDispatcher.observable) }
    fun getOnboardingModule() = onboardingModule
    /**
     * A single thread, so tasks submitted by the chat room controller and the notification use
     * cases run one at a time, in submission order.
     */
    @get:JvmName("imExecutor") val imExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    fun getImExecutor() = imExecutor

    @get:JvmName("accountsFlowable") val accountsFlowable by lazy { AccountsFlowable(accounts) }
    fun getAccountsFlowable() = accountsFlowable

    @get:JvmName("notificationActionDispatcher") val notificationActionDispatcher by lazy {
        // A plain lambda wraps getString so the use cases get a function from resource id to text.
        val getString = { id: Int -> application.getString(id) }
        val notifications = NotificationManagerCompat.from(application)
        // Reads notificationsHandler inside the lambda, so the handler is created on the first
        // recreate, not when the dispatcher is built.
        val recreateRooms = { notificationsHandler.forceChatRoomNotifications(imData.chatRepo) }
        // The three reply use cases and the dismiss use case all receive imExecutor, so their
        // database work is serialized on one thread.
        NotificationActionDispatcher(
            UseCaseReplyToOneOnOneConversationFromNotification({ toaster }, getString, application, imExecutor, imData, notifications,
                BriaGraphReplyForceNotifications, chatApi, accounts),
            UseCaseReplyToChatRoomFromNotification({ toaster }, getString, application, imExecutor, imData.chatRepo, notifications, recreateRooms, chatApi),
            UseCaseReplyToGroupChatFromNotification({ toaster }, application, getString, imExecutor, imData.chatRepo, notifications, recreateRooms, chatApi),
            UseCaseOneOnOneConversationNotificationDismissed(imExecutor, imData))
    }
    fun getNotificationActionDispatcher() = notificationActionDispatcher

    @get:JvmName("thirdPartyLauncherSupport") val thirdPartyLauncherSupport by lazy { ThirdPartyLauncherSupport(accounts) }
    fun getThirdPartyLauncherSupport() = thirdPartyLauncherSupport
    @get:JvmName("branding") val branding by lazy { Branding(settings) }
    fun getBranding() = branding

    /** This build has no co-brand logo. */
    @get:JvmName("guiVisibilityStore") val guiVisibilityStore by lazy { GuiVisibilityStore(setOf(EGuiElement.CoBrandingLogo)) }
    fun getGuiVisibilityStore() = guiVisibilityStore

    @get:JvmName("photoUriHelper") val photoUriHelper by lazy { PhotoUriHelper(application) }
    fun getPhotoUriHelper() = photoUriHelper

    @get:JvmName("pttMute") val pttMute by lazy { PttMute() }
    fun getPttMute() = pttMute
    @get:JvmName("callLogRepo") val callLogRepo by lazy {
        // broadWorksModule may be null here, when the BroadWorks feature was off at its first
        // read.
        com.lanvino.common.controller.calllog.repository.CallLogRepository(settings, callLogDatabase, broadWorksModule,
            com.lanvino.common.util.rx.RxSettingsOwner(settings), networkStateReceiver, remoteCallLogStorage, application)
    }
    fun getCallLogRepo() = callLogRepo

    @get:JvmName("screenRecorderUI") val screenRecorderUI by lazy { com.lanvino.common.util.ScreenRecorderUI() }
    fun getScreenRecorderUI() = screenRecorderUI

    /** The same aggregator as the publish side: listeners hear what is published. */
    @get:JvmName("coordinatedEventAggregatorListenerSide") val coordinatedEventAggregatorListenerSide by lazy { coordinatedEventAggregatorPublishSide }
    fun getCoordinatedEventAggregatorListenerSide() = coordinatedEventAggregatorListenerSide

    /** There is no AccountBalanceModule while the account balance feature is off. */
    @get:JvmName("accountBalanceModule") val accountBalanceModule: com.lanvino.common.airtimesharing.AccountBalanceModule? by lazy {
        // As with broadWorksModule, the feature flag is read once; the result, a module or null,
        // is cached for the rest of the process.
        if (settings.getBool(ESetting.FeatureAccountBalance))
            com.lanvino.common.airtimesharing.AccountBalanceModule(application, settings, accounts, phoneCtrl, backgroundOrForegroundObservable) else null
    }
    fun getAccountBalanceModule() = accountBalanceModule
}
