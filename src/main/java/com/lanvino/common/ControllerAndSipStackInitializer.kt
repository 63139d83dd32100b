/*
 * Starts the app's controllers and the SIP SDK at launch on two separate daemon threads, and shuts
 * the SDK down again in destroy. The controller thread starts the core controllers, forces several
 * graph members into existence, then hands more start-up work to initInParallel. The SDK thread
 * waits for the READ_PHONE_STATE permission, creates the SDK and a SipStackManager, and passes
 * that manager to the accounts, license, phone, collaboration and video controllers. Each thread
 * reports its progress as step numbers on its own BehaviorSubject and sets a flag when done. No
 * code here orders the two threads against each other.
 */
package com.lanvino.common

import android.app.Application
import androidx.core.os.UserManagerCompat
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.NoncriticalComponentsInitializer
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.push.PushMessageHelper
import com.lanvino.common.sdkwrapper.SipPhoneAndroidManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.counterpath.sdk.android.SipPhoneAndroid
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlin.concurrent.thread

object ControllerAndSipStackInitializer {
    private const val TAG = "ControllerAndSipStackInitializer"
    /**
     * Set only on the SDK thread at step 2, so it is null until then; destroy reads it to decide
     * whether there is a stack to stop.
     */
    internal var mSipStackManager: SipStackManager? = null
    private var mSipPhoneAndroid: SipPhoneAndroid? = null
    private var mLicenseChecker: ILicenseChecker? = null

    /**
     * Equal to the highest step value sent on controllerInitStepsSubject, so a subscriber can
     * compare a step against it to know the controller work is finished.
     */
    const val CONTROLLER_INIT_STEPS = 4
    /**
     * Equal to the highest step value sent on sdkInitStepsSubject, which reaches 6 just before
     * sdkInit is set.
     */
    const val SDK_INIT_STEPS = 6
    private var initInParallelDisposable: Disposable? = null

    /**
     * Starts at 0, so a subscriber that arrives before initialize runs sees step 0, and a later
     * one gets the latest step at once; toSerialized makes onNext safe to call from several
     * threads.
     */
    private val controllerInitStepsSubject = BehaviorSubject.createDefault(0).toSerialized()
    @JvmField
    var controllersCreated = false

    private val sdkInitStepsSubject = BehaviorSubject.createDefault(0).toSerialized()
    var sdkInit = false

    /**
     * Returns at once: both threads are daemons, so neither keeps the process alive, and neither
     * has its result or exceptions observed here.
     */
    fun initialize(application: Application) {
        Log.i(TAG, "isUserUnlocked: ${UserManagerCompat.isUserUnlocked(application)}")

        thread(name = "Controller-init-thread", isDaemon = true) {
            controllerInitStepsSubject.onNext(1)
            Log.d(TAG, "Controller Constructor")

            BriaGraph.notificationManager.cancelAll()
            BriaGraph.billingCtrl.onStartCtrl()
            BriaGraph.licenseController.onStartCtrl()
            BriaGraph.phoneCtrl.onStartCtrl()

            // Temporary recording files are only cleared when call recording is enabled.
            if (BriaGraph.phoneCtrl.callRecordingEnabled())
                RecordingUtils.deleteTempFiles(BriaGraph.application)

            controllerInitStepsSubject.onNext(2)
            // buddyRequests gets a lambda rather than the instance itself, so it reaches
            // xmppBuddies through that lambda when it calls it.
            BriaGraph.buddyRequests.additionalInit { BriaGraph.xmppBuddies }
            BriaGraph.xmppBuddies.additionalInit(BriaGraph.billingCtrl.observable)

            controllerInitStepsSubject.onNext(3)
            // Touch the instances so they get created
            BriaGraph.xmppSyncModule
            BriaGraph.sipBuddyPresenceController
            BriaGraph.chatApi
            BriaGraph.onboardingModule
            BriaGraph.ssmController
            BriaGraph.collaborationController
            BriaGraph.incomingCallNotification

            BriaGraph.remoteDebugController

            // Step 4 is sent before the flag is set, so a subscriber that sees 4 may still briefly
            // read controllersCreated as false.
            controllerInitStepsSubject.onNext(4)
            controllersCreated = true

            // Start the remaining components in parallel
            initInParallel()
        }

        thread(name = "SDK-init-thread", isDaemon = true) {
            Log.i(TAG, "initializeFramework: waiting on PHONE_STATE permission")
            // Seeds the observable with the current permission state, so the blocking wait below
            // returns at once if the permission is already granted; otherwise this thread stays
            // blocked until some other code pushes true.
            PhoneStatePermissionObservable.setNewValue(
                    PermissionHandler.checkPermission(application, "android.permission.READ_PHONE_STATE"))

            // block until the permission is granted
            PhoneStatePermissionObservable.observable
                    .filter { it }
                    .blockingFirst()
            Log.i(TAG, "initializeFramework: PHONE_STATE permission granted.")

            sdkInitStepsSubject.onNext(1)
            mSipPhoneAndroid = SipPhoneAndroidManager.create(application, Settings.get(application))
            Thread.sleep(1)
            Log.d(TAG, "initializeFramework: SDK available")

            sdkInitStepsSubject.onNext(2)
            // The manager is built from the SDK instance created in step 1 and from graph
            // services, so step 1 must finish before this constructor runs.
            mSipStackManager = SipStackManager(application, BriaGraph.videoController, BriaGraph.phoneCtrl,
                    mSipPhoneAndroid!!, BriaGraph.settings, BriaGraph.accounts, BriaGraph.ownPresenceManager,
                    BriaGraph.systemServices.audioManager, BriaGraph.mediaEncryption, BriaGraph.toaster,
                    BriaGraph.device, BriaGraph.deviceFeatures)
            Log.d(TAG, "initializeFramework: SipStackManager initialized")

            sdkInitStepsSubject.onNext(3)
            // Publishes the new manager to anyone observing SipStackManagerInstanceObservable
            // before registration starts.
            SipStackManagerInstanceObservable.notifyNewValue(mSipStackManager!!)
            sdkInitStepsSubject.onNext(4)

            // The lambda reads isLicensed each time the checker is called, so registration sees
            // the current license state. The third argument to initRegistration is true only if
            // the app is in the background right now.
            mLicenseChecker = ILicenseChecker { BriaGraph.licenseController.isLicensed }
            (Accounts.get(BriaGraph.application) as Accounts).initRegistration(mSipStackManager!!.sipPhone, mLicenseChecker!!,
                    BriaGraph.backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background)
            BriaGraph.licenseController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.phoneCtrl.onReadyCtrl()
            BriaGraph.callHeads.start()
            // Reading the property is enough to make the graph create the handler; the value is
            // discarded.
            BriaGraph.notificationsHandler

            sdkInitStepsSubject.onNext(5)
            BriaGraph.collaborationController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.videoController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.phoneCtrl.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.callActivityStarter.ensureStarted()
            sdkInitStepsSubject.onNext(6)
            // Set after step 6, once every stack-dependent controller has received the manager.
            sdkInit = true
            // The push token kept from before the start, then a fresh one while push is on
            PushMessageHelper.saveExistingPushToken()
            // Empty tokens are filtered out and never saved, and a fetch error is logged instead
            // of thrown. The returned subscription is not kept, so destroy cannot cancel it.
            PushMessageHelper.fetchPushToken(application).filter { it.isNotEmpty() }
                .subscribe({ PushMessageHelper.savePushToken(application, it) }, { Log.fail(TAG, it) })

            // Init other controllers with sdk dependency
            NoncriticalComponentsInitializer.initialize(mSipPhoneAndroid!!)
        }

    }

    /**
     * Starts the remaining components in parallel on the computation scheduler.
     */
    internal fun initInParallel() {
        // Called from the controller thread once step 4 has been sent.
        Log.d(TAG, "Start init in parallel.")

        // Each source emits one item, moves to the computation scheduler, runs one start-up action
        // and maps the result to 0, so merge runs them concurrently. lastOrError turns the 16
        // emissions into a Single that succeeds with the last 0 after all sources complete. If any
        // action throws, the merged stream fails and the remaining sources are disposed.
        val single = Observable.merge(listOf(
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.pttConversations }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.pttCallHead }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.ainaAdapter.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.pttWifiPerformanceLogger.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.networkTrafficMonitor.startLogging() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.brace13538Fix.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.snsHttpApi.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.fileDownloads.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.trackTelecomFrameworkIntegration.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.trackCallHandover.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { EntryPointTracker.trackUnknownEntryPoints() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.cpAnalytics.noteClientLaunch() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.letSdkKnowOfPermissions.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { FirebaseEventsExecutor.sendAppStandbyBucket(BriaGraph.systemServices.usageStatsManager) }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { BriaGraph.addGpsSipHeader.ensureStarted() }
                        .map { 0 },
                Observable.just(1)
                        .observeOn(Schedulers.computation())
                        .map { 0 }
        ))
                .lastOrError()

        // Kept so that destroy can cancel start-up work that has not finished yet.
        initInParallelDisposable = single
                .subscribe(
                        {
                            Log.d(TAG, "Init in parallel done.")
                        },
                        {
                            // A failure in any single action lands here, and the other components
                            // may never have started.
                            Log.fail(TAG, it)
                        })
    }

    /**
     * Exposed as a plain Observable so that callers can read progress but cannot push steps.
     */
    val controllerInitStepsObservable: Observable<Int> = controllerInitStepsSubject

    val sdkInitStepsObservable: Observable<Int> = sdkInitStepsSubject

    /**
     * Runs in this order: cancel the parallel work, stop the stack manager, then destroy the SDK.
     * An exception is logged and swallowed, which skips the steps after the one that failed.
     * Fields and flags are not reset.
     */
    fun destroy() {
        try {
            initInParallelDisposable?.dispose()

            // Null if the SDK thread had not reached step 2, for example while still waiting for
            // the permission.
            if (mSipStackManager != null) {
                Log.d(TAG, "die: Destroying SipStackManager")
                mSipStackManager?.stop()
                Log.d(TAG, "die: Destroyed SipStackManager")
            }

            // The SDK is destroyed only after the stack manager built on it has been stopped.
            if (mSipPhoneAndroid != null) {
                Log.d(TAG, "die: Destroying SDK")
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(TAG, "die: Destroyed SDK")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Non fatal error during shutdown.", e)
        }

    }
}
