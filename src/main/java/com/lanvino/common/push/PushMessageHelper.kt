/*
 * Handles incoming FCM push messages and keeps the FCM registration token in settings. consume
 * accepts a message only when its sender equals the configured project id. It then passes the
 * parsed bundle to PushMessageDispatcher, makes sure the app service is running, and sends
 * selected data payloads to use cases. fetchPushToken asks Firebase for a token and emits an empty
 * string whenever no token can be had. getPushToken returns the stored token only when it was
 * saved by the current version code. savePushToken holds the token in memory until app init
 * completes, and saveExistingPushToken later writes those held values into settings.
 */
package com.lanvino.common.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin
import com.lanvino.common.messagingandpresence.UseCaseHandleErrorDeliveredByFcmForSipMessageSend
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.modules.android.IncomingCallWakeLock
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.sns.SnsHttpApi
import com.lanvino.common.sns.UseCaseHandleSnsPushMessage
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.Utils
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Single

import kotlin.jvm.JvmStatic

private const val TAG: String = "PushMessageHelper"
object PushMessageHelper {
    /**
     * Version code held by savePushToken while app init is incomplete; 0 means nothing is pending,
     * and saveExistingPushToken checks for that.
     */
    private var sReceivedVersionCode = 0
    /**
     * Recomputed on every startComponents call from whether ControllersService.get() returns an
     * instance, so its earlier value does not block a later start.
     */
    @Volatile private var isAppComponentRunning = false
    /**
     * Token held in memory alongside sReceivedVersionCode; empty means nothing is pending.
     */
    private var sReceivedRegistrationId = ""

    private val settings: Settings
        get() = BriaGraph.getSettings()

    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.getNetworkStateReceiver()

    private fun useCaseHandleErrorDeliveredByFcmForSipMessageSend(): UseCaseHandleErrorDeliveredByFcmForSipMessageSend =
        BriaGraph.useCaseHandleErrorDeliveredByFcmForSipMessageSend()

    private fun useCaseHandleSnsPushMessage(): UseCaseHandleSnsPushMessage =
        BriaGraph.useCaseHandleSnsPushMessage()

    /**
     * Order matters: the bundle goes to PushMessageDispatcher before the service is started and
     * before the raw data reaches the use cases.
     */
    fun consume(fcm: RemoteMessage, context: Context) {
        Log.d(TAG, "consume [start]")
        val parsedPushMessage =ParsedPushMessage.parseFromRemoteMessage(fcm)
        Log.i(TAG, "Parsed push message: $parsedPushMessage")
        val messageBundle: Bundle = parsedPushMessage.toBundle()

        val from = fcm.from.toString()
        // A null sender becomes the text "null" through toString, so it fails this match unless
        // the setting holds that exact text.
        if (projectId == from) {
            PushMessageDispatcher.dispatch(messageBundle)
            Log.i(TAG, "Dispatching message...")
            startComponents(context, parsedPushMessage)
            dispatch(fcm)
        } else {
            Log.e(TAG, "Unknown sender: projectID: $projectId , from: $from")
            Log.e(TAG, "Ignoring the Push notification")
        }
        Log.d(TAG, "consume [end]")
    }

    private val projectId: String
        get() = settings.getStr(ESetting.PushGcmProjectId)!!

    @JvmStatic
    fun fetchPushToken(context: Context): Single<String> {
        return Single.create { emitter ->
            if (!settings.getBool(ESetting.FeaturePush)) {
                Log.e(TAG, "Push feature is disabled, exiting")
                emitter.onSuccess("")
                return@create
            }
            if (!"fcm".equals(
                    settings.getStr(ESetting.PushType),
                    ignoreCase = true
                )
            ) {
                Log.e(TAG, "Push type is not FCM, exiting")
                emitter.onSuccess("")
                return@create
            }
            if (!AndroidUtils.isGooglePlayServicesAvailable(context)) {
                Log.w(TAG, "Google play services not available")
                emitter.onSuccess("")
                return@create
            }
            // Success is emitted only from the Firebase completion listener. A failed task or a
            // null or empty result also maps to "".
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Push server registration ID could not be obtained: ${task.exception}")
                    emitter.onSuccess("")
                } else {
                    val pushToken: String? = task.result
                    Log.d(
                        TAG,
                        "Push server registration ID just obtained: $pushToken"
                    )
                    if (pushToken.isNullOrEmpty()) {
                        emitter.onSuccess("")
                    } else {
                        emitter.onSuccess(pushToken)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun getPushToken(context: Context): String {
        val versionCode: String? = Utils.Build.getVersionCode(context)
        if (versionCode.isNullOrEmpty()) throw RuntimeException("Version code cannot be null or empty here")

        val pushToken = settings.getStr(ESetting.GcmRegistrationId)!!
        if (TextUtils.isEmpty(pushToken)) return ""
        val appVersion = settings.getInt(ESetting.GcmAppVersion)
        return if (appVersion != versionCode.toInt()) {
            Log.i(TAG, "App version changed.")
            ""
        } else {
            Log.i(TAG, "Found token from settings: $pushToken")
            pushToken
        }
    }

    @JvmStatic
    fun savePushToken(context: Context, pushToken: String) {
        Preconditions.checkNotNull(pushToken, "Push token must not be null here")
        val versionCode: String? = Utils.Build.getVersionCode(context)
        if (versionCode.isNullOrEmpty()) throw RuntimeException("Version code is empty")
        // save this token temporarily in case we are running on the background without settings inited
        if (!BriaApplication.getInstance().isBriaAppInitComplete()) {
            sReceivedRegistrationId = pushToken
            sReceivedVersionCode = versionCode.toInt()
        } else {
            val transaction = settings.startTransaction()
            // An empty token while a network is reported is committed with the Validator origin.
            // With no network, an empty token is committed with the transaction's default origin.
            if (TextUtils.isEmpty(pushToken) &&
                networkStateReceiver.getActiveNetworkEvent().getNetworkType() !=
                NetworkStateReceiver.ENetworkType.NONE
            ) {
                transaction.useOrigin(ESettingDataOrigin.Validator)
            }
            transaction.set(ESetting.GcmAppVersion, versionCode)
            transaction.set(ESetting.GcmRegistrationId, pushToken)
            transaction.commitUpdates()
        }
    }

    @JvmStatic
    fun saveExistingPushToken() {
        if (sReceivedVersionCode != 0 && sReceivedRegistrationId.length != 0) {
            val transaction = settings.startTransaction()
            if (TextUtils.isEmpty(sReceivedRegistrationId)) transaction.useOrigin(ESettingDataOrigin.Validator)
            transaction.set(ESetting.GcmAppVersion, sReceivedVersionCode)
            transaction.set(ESetting.GcmRegistrationId, sReceivedRegistrationId)
            transaction.commitUpdates()
        }
    }

    /**
     * Any event other than "tunnelInvite" releases the incoming-call wake lock; a "tunnelInvite"
     * leaves it held.
     */
    private fun startComponents(context: Context, message: ParsedPushMessage) {
        Log.d(TAG, "startComponents [start]")
        if (!TextUtils.equals(message.event, "tunnelInvite")) {
            IncomingCallWakeLock.releaseWakeLock()
        }
        isAppComponentRunning = ControllersService.get() != null
        if (!isAppComponentRunning) {
            isAppComponentRunning = true
            // The service start is posted to the main looper, so it runs on the main thread after
            // consume has returned.
            Handler(Looper.getMainLooper()).post {
                Log.i(TAG, "startComponents: Launching service")
                val intent = Intent(context, ModuleClassFinder.getInstance().serviceClass)
                intent.putExtra("EXTRA_INTENT_SOURCE", "PushMessageHelper")
                AndroidUtils.startServiceCompat(context, intent, TAG)
            }
        }
        Log.d(TAG, "startComponents [end]")
    }

    private fun dispatch(remoteMessage: RemoteMessage) {
        val data: Map<String, String> = remoteMessage.data

        // The two checks are independent, so one payload can reach both use cases.
        if ("imError" == data["event"]) {
            useCaseHandleErrorDeliveredByFcmForSipMessageSend().handle(data)
        }

        if (SnsHttpApi.isContentAvailable(data)) {
            useCaseHandleSnsPushMessage().handle(data)
        }
    }
}
