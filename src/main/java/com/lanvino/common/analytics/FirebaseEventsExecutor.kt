/*
 * Builds Firebase analytics events and user properties from app state (process exit records,
 * accounts, calls, messages, UI actions, purchases) and passes each one to FirebaseAnalyticsModule
 * as a Bundle of string parameters or a single item_id value. Many methods gather and send their
 * values inside ThreadExecutors.scheduleWork so the caller returns at once. The two call methods
 * read call data on the caller's thread and schedule only the send. The subscription-status,
 * screen-view and SubscriptionFlow methods send directly on the calling thread. Nested objects
 * group related events, and the only fixed state is the two private lookup maps that filter which
 * UI elements and preferences get reported.
 */
package com.lanvino.common.analytics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.CallQualityObservable
import com.lanvino.common.controller.phone.DialData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.kotlin.catch_
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.theme.ETheme
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CallStatsHelper
import com.lanvino.common.util.Log
import com.lanvino.common.util.StringUtils
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import kotlin.jvm.JvmStatic

object FirebaseEventsExecutor {

    /**
     * Does its work on a background worker, and only on API 30 and above, where
     * getHistoricalProcessExitReasons exists; on older devices nothing is logged or sent.
     */
    fun reportHistoricalProcessExitReasons(activityManager: ActivityManager) {
        ThreadExecutors.scheduleWork {
            catch_ {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A null package name selects this app's own package, pid 0 matches any
                    // process, and maxNum 1 asks only for the most recent exit record.
                    val last = activityManager.getHistoricalProcessExitReasons(null, 0, 1).firstOrNull()
                    if (last == null) {
                        Log.d("HistoricalProcessExitReason", "No exit reason available.")
                        return@catch_
                    }
                    // Converting the numeric reason into its constant name lets the text checks
                    // below match on names such as REASON_USER_REQUESTED.
                    val readable = decodeReason(last.reason)
                    val description = last.description
                    // The reason and description are joined with one space and cut to 100
                    // characters; a null result becomes an empty string, and that empty string is
                    // still sent.
                    val message =  StringUtils.truncateToLength("$readable $description", 100) ?: ""

                    Log.d("HistoricalProcessExitReason", message)
                    // These branches only add debug log lines; the event sent afterwards carries
                    // the same message either way.
                    if (message.contains("REASON_USER_REQUESTED stop")) {
                        Log.d("HistoricalProcessExitReason", "Process was force-stopped.")
                    } else if (message.contains("REASON_USER_REQUESTED fully stop")) {
                        Log.d("HistoricalProcessExitReason", "Process was stopped from the foreground services task manager.")
                    }

                    FirebaseAnalyticsModule.send("process_exit_reason", "item_id", message)
                }
            }
        }
    }

    /**
     * Uses reflection to keep ApplicationExitInfo's declared fields whose names start with
     * REASON_, then returns the first one whose static int value equals the code. getInt(null)
     * works because these fields are static. A code with no matching constant comes back as its
     * decimal text. The field list is rebuilt on every call.
     */
    private fun decodeReason(value: Int): String {
        val fields = ApplicationExitInfo::class.java.declaredFields
            .filter { it.name.startsWith("REASON_") }

        return fields.firstOrNull { it.getInt(null) == value }?.name ?: value.toString()
    }

    /**
     * The when is exhaustive over ETheme, so a new theme value has to be mapped here before the
     * code compiles.
     */
    fun sendThemeUserPropertyTrack(theme: ETheme) {
        ThreadExecutors.scheduleWork {
            val themeName = when(theme) {
                ETheme.Light -> "Light"
                ETheme.Dark -> "Dark"
            }
            FirebaseAnalyticsModule.setUserProperty("theme", themeName)
        }
    }

    object FileTransfer {
        enum class Mode { P2P, Upload }
        enum class Direction { Incoming, Outgoing }
        enum class State { Succeeded, Accepted, Rejected, Requesting, Declined, Failed }

        /**
         * The enum names are sent unchanged; for example, an outgoing upload that failed sends
         * Upload, Outgoing and Failed.
         */
        fun send(mode: Mode, direction: Direction, state: State) {
            ThreadExecutors.scheduleWork {
                FirebaseAnalyticsModule.send("file_transfer",
                    Bundle().apply {
                        putString("file_transfer_mode", mode.name)
                        putString("file_transfer_direction", direction.name)
                        putString("file_transfer_state", state.name)
                    }
                )
            }
        }
    }

    /**
     * appStandbyBucket is an integer bucket constant, and it is sent as its decimal text under
     * "kind".
     */
    fun sendAppStandbyBucket(usageStatsManager: UsageStatsManager) {
        ThreadExecutors.scheduleWork {
            FirebaseAnalyticsModule.send("app_standby_bucket",
                Bundle().apply {
                    putString("kind", usageStatsManager.appStandbyBucket.toString())
                }
            )
        }
    }

    /**
     * A SIP account counts only when its IsIMPresence setting is on, while every XMPP account
     * counts. For example, one SIP account with IM presence and no XMPP account gives "sip"; one
     * of each gives "both".
     */
    fun sendMessagingAccountsAnalytics(accounts: IAccounts) {
        ThreadExecutors.scheduleWork {
            val imSip = accounts.accounts.count { it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence) }
            val imXmpp = accounts.accounts.count { it.type == EAccountType.Xmpp }

            FirebaseAnalyticsModule.setUserProperty("has_im_account", when {
                (imSip > 0) && (imXmpp > 0) -> "both"
                imXmpp > 0 -> "xmpp"
                imSip > 0 -> "sip"
                else -> "none"
            })
        }
    }

    /**
     * The same number goes into both number fields, and a null number is stored as null. The
     * duration is always "0", and the network type is sent as its lowercased toString text.
     */
    fun sendEmergencyNumberTrack(emergencyNumber: String?, context: Context) {
        ThreadExecutors.scheduleWork {
            val isTablet = AndroidUtils.Screen.isTablet(context)
            val netType = BriaGraph.getNetworkStateReceiver().activeNetworkEvent.networkType

            FirebaseAnalyticsModule.send("emergency_call",
                Bundle().apply {
                    putString("device_type", if (isTablet) "tablet" else "phone")
                    putString("number_to_sent_native", emergencyNumber)
                    putString("connection_type", netType.toString().lowercase())
                    putString("number_dialed", emergencyNumber)
                    putString("date_time", Utils.getCurrentDateTime())
                    putString("duration", "0")
                }
            )
        }
    }

    /**
     * For VCCS dials, the monitored conference decides between "guestcollab" and "collab", and
     * "collab" is also the fallback when no conference is monitored. Every other dial is reported
     * as "1-1".
     */
    fun sendOutgoingCallAnalyticsTrack(dialData: DialData, collaborationController: CollaborationController, settings: Settings, isFirst: Boolean) {
        ThreadExecutors.scheduleWork {
            val callKind = if (dialData.isVccs) {
                collaborationController.getMonitoredConference()?.let { if (it.isGuestAccess()) "guestcollab" else "collab" } ?: "collab"
            } else "1-1"

            FirebaseAnalyticsModule.send("outgoing_call",
                Bundle().apply {
                    putString("call_source", dialData.sourcePath)
                    putString("call_kind", callKind)
                    putString("call_is_first", if (isFirst) "true" else "false")
                }
            )
        }
    }

    /**
     * All values are read from callData on the calling thread, so the scheduled send uses a
     * snapshot taken at call time.
     */
    fun sendCallHandoverTrack(callData: CallData, context: Context) {
        val handoverData = callData.handoverData

        val handoverSuccess = if (handoverData.finishedSuccessful()) "true" else "false"
        // The duration is the difference between the two timestamps, in whatever unit they are
        // stored. It is computed only once a response has arrived; otherwise "n/a" is sent.
        val handoverDur = if (handoverData.responseReceived())
                    (handoverData.responseReceivedTimestamp - handoverData.startTimestamp).toString()
            else "n/a"

        val handoverRespRcvd = if (handoverData.responseReceived()) "true" else "false"
        // The order of checks decides overlapping cases: a VCCS call that is also in a conference
        // reports "vccs". A push account id of -1 or lower means the call is not a push call.
        val callType = when {
            callData.isVccsCall -> "vccs"
            callData.inConference -> "conference"
            callData.pushCallSipAccountId > -1 -> "push"
            else -> "regular"
        }
        // No real log is attached: a failed handover sends this fixed text, and a successful one
        // sends an empty string.
        val handoverLog = if (handoverData.finishedSuccessful())
                    "" else "log is too long to be sent to firebase"
        val networkSwitchType = handoverData.networkSwitchType
        val handoverType = handoverData.handoverType
        val versionCode = Utils.Build.getVersionCode(context)

        ThreadExecutors.scheduleWork {
            FirebaseAnalyticsModule.send("call_network_handover",
                Bundle().apply {
                    putString("handover_success", handoverSuccess)
                    putString("handover_duration", handoverDur)
                    putString("handover_response_received", handoverRespRcvd)
                    putString("handover_call_type", callType)
                    putString("handover_network_switch_type", networkSwitchType)
                    putString("handover_type", handoverType)
                    putString("handover_app_version_code", versionCode)
                    putString("handover_failure_log", handoverLog)
                }
            )
        }
    }

    /**
     * Everything except the send runs on the calling thread, including blockingFirst, which blocks
     * until CallQualityObservable yields a value.
     */
    fun sendCallInfoTrack(callData: CallData, callStatsTxt: String) {
        // Direction 0 is treated as outgoing, and any other value as incoming.
        val direction = if (callData.direction == 0) "outgoing" else "incoming"
        val isPush = if (callData.pushCallSipAccountId > -1) "true" else "false"
        val callType = when {
            callData.isVccsCall -> "vccs"
            callData.inConference -> "conference"
            else -> "1-1"
        }
        // Gives whole seconds between answer and disconnect, using integer division. A call that
        // was never answered, or whose disconnect is not after its answer, gives 0. For example,
        // answer 10000 and disconnect 75500 give 65.
        val callDuration = (if (callData.callAnswerTimestamp > 0 && callData.callDisconnectTimestamp > callData.callAnswerTimestamp) {
            (callData.callDisconnectTimestamp - callData.callAnswerTimestamp) / 1000
        } else {
            0
        }).toInt()
        val networkQuality = CallQualityObservable.getFlowable().blockingFirst().toString().lowercase()
        var videoCodec: String? = "n/a"
        var videoSizeIn: String? = "n/a"
        var videoSizeOut: String? = "n/a"
        val callStatsItems = CallStatsHelper.parseCallStatsItems(callStatsTxt)
        // Titles are trimmed of spaces and control characters and compared ignoring case. The
        // codec is read from the item directly after the "Video" header.
        val videoPosition =
            callStatsItems.indexOfFirst { it.title.trim { c -> c <= ' ' }.equals("Video", ignoreCase = true) }
        if (videoPosition >= 0) {
            videoCodec = callStatsItems[videoPosition + 1].value
            // Scans from the Video header to the end of the list. At each "Data Received" or "Data
            // Sent" header, the first "Image Size" at or after that header sets the incoming or
            // outgoing size. Later headers overwrite earlier results, and the matched item can lie
            // past the next header.
            for (index in videoPosition until callStatsItems.size) {
                if (callStatsItems[index].title.trim { it <= ' ' }.equals("Data Received", ignoreCase = true)) {
                    for (sizeIndex in index until callStatsItems.size) {
                        val item = callStatsItems[sizeIndex]
                        if (item.title.trim { it <= ' ' }.equals("Image Size", ignoreCase = true)) {
                            videoSizeIn = item.value
                            break
                        }
                    }
                }
                if (callStatsItems[index].title.trim { it <= ' ' }.equals("Data Sent", ignoreCase = true)) {
                    for (sizeIndex in index until callStatsItems.size) {
                        val item = callStatsItems[sizeIndex]
                        if (item.title.trim { it <= ' ' }.equals("Image Size", ignoreCase = true)) {
                            videoSizeOut = item.value
                            break
                        }
                    }
                }
            }
        }

        // Calls that lasted zero seconds, including unanswered ones, send no call_info event at
        // all.
        if (callDuration > 0) {
            // Each bound is inclusive: 30 seconds gives "30s", 31 gives "2m", 65 gives "2m", 7200
            // gives "120m" and 7201 gives "120m+".
            val durationSegmentation = when {
                callDuration <= 30 -> "30s"
                callDuration <= (60 * 2) -> "2m"
                callDuration <= (60 * 5) -> "5m"
                callDuration <= (60 * 10) -> "10m"
                callDuration <= (60 * 30) -> "30m"
                callDuration <= (60 * 60) -> "60m"
                callDuration <= (60 * 60 * 2) -> "120m"
                else -> "120m+"
            }

            ThreadExecutors.scheduleWork {
                FirebaseAnalyticsModule.send("call_info",
                    Bundle().apply {
                        putString("call_info_direction", direction)
                        putString("call_info_type", callType)
                        putString("call_info_is_push", isPush)
                        putString("call_info_duration", durationSegmentation)
                        putString("call_info_network_quality", networkQuality)
                        putString("call_info_video_codec", videoCodec)
                        putString("call_info_video_size_in", videoSizeIn)
                        putString("call_info_video_size_out", videoSizeOut)
                    }
                )
            }
        }
    }

    /**
     * Trial takes precedence: trial true reports "trial" even when subscribed is also true.
     */
    fun sendSubscriptionStatusTrack(subscribed: Boolean, trial: Boolean) {
        FirebaseAnalyticsModule.setUserProperty("subscription_status",
            if (trial) "trial" else if (subscribed) "paid" else "none")
    }

    /**
     * Sent directly on the caller's thread, and null names are passed through into the bundle.
     */
    fun setCurrentScreen(screenName: String?, screenClass: String?) {
        FirebaseAnalyticsModule.send("screen_view",
            Bundle().apply {
                putString("screen_name", screenName)
                putString("screen_class", screenClass)
            }
        )
    }

    object ConvTrack {
        enum class MessageType { ONE_TO_ONE, COLLAB, CHATROOM }

        enum class FirebaseAnalyticsChatType { XMPP, SIP, OTHER }

        enum class MessageVisibility { PUBLIC, PRIVATE }

        /**
         * The defaults describe a public XMPP chatroom message; callers set whichever fields
         * differ.
         */
        data class ConvTrackItem(var messageType: MessageType = MessageType.CHATROOM,
                                 var chatType: FirebaseAnalyticsChatType = FirebaseAnalyticsChatType.XMPP,
                                 var messageVisibility: MessageVisibility = MessageVisibility.PUBLIC)

        fun reportConvTrack(convTrackItem: ConvTrackItem) {
            ThreadExecutors.scheduleWork {
                FirebaseAnalyticsModule.send("outgoing_message",
                    Bundle().apply {
                        // Enum names are lowercased, so ONE_TO_ONE is sent as "one_to_one".
                        putString("im_type", convTrackItem.messageType.name.lowercase())
                        putString("chat_type", convTrackItem.chatType.name.lowercase())
                        putString("message_visibility", convTrackItem.messageVisibility.name.lowercase())
                    }
                )
            }
        }
    }

    object UiInteraction {
        /**
         * Only elements found in this map are logged under their mapped name, for example
         * "recents" as "DialerHistory"; any other element is dropped without an event.
         */
        private val elementsMap = mapOf("recents" to "DialerHistory",
            "contact" to "DialerContacts")

        fun logInteraction(type: String, screenName: String, screenClass: String?, element: String) {
            val elementName = elementsMap[element]
            if (!TextUtils.isEmpty(elementName)) {
                ThreadExecutors.scheduleWork {
                    FirebaseAnalyticsModule.send("ui_interaction",
                        Bundle().apply {
                            putString("ui_interaction_type", type)
                            putString("ui_interaction_screen", screenName)
                            putString("ui_interaction_screen_class", screenClass)
                            putString("ui_interaction_element", elementName)
                            // Each interaction carries a constant count of 1.
                            putInt("value", 1)
                        }
                    )
                }
            }
        }

        object Notifications {
            fun log(action: String) {
                // Notification actions go through the same map filter, so only an action equal to
                // "recents" or "contact" produces an event.
                UiInteraction.logInteraction("notification_action", "NOTIFICATION", "NOTIFICATION", action)
            }
        }
    }

    object SubscriptionFlow {
        /**
         * Every subscription-flow step is sent under this one event name and told apart only by
         * its item_id value.
         */
        val EVENT: String
            get() = "subscription_flow"

        fun subscriptionScreenShown() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "subscription_screen_shown"
            )
        }

        fun alreadySubscribed() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "already_subscribed"
            )
        }

        fun yearlyFlowSelected() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "yearly_flow_selected"
            )
        }

        fun monthlyFlowSelected() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "monthly_flow_selected"
            )
        }

        /**
         * JvmStatic exposes this as a static method on SubscriptionFlow for Java callers.
         */
        @JvmStatic
        fun ctrlNotReady() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id",  "ctrl_not_ready"
            )
        }

        /**
         * The billing response code is appended to the item id, so code 2 sends
         * "purchase_not_ready_2".
         */
        fun googlePlayBillingPurchaseNotReady(code: Int) {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "purchase_not_ready_$code"
            )
        }

        fun googlePlayBillingClientFlowStarted() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "billing_client_flow_started"
            )
        }

        fun googlePlayBillingClientFlowFailed() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "billing_client_flow_failed"
            )
        }

        fun googlePlayBillingPurchaseUpdateError(code: Int) {
            // Like the not-ready case, the code becomes part of the item id, so each error code
            // reports as a separate value.
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "purchase_update_error_$code"
            )
        }

        fun googlePlayBillingPurchaseSuccess() {
            FirebaseAnalyticsModule.send(EVENT,
                "item_id", "purchase_update_success"
            )
        }
    }

    object HardButton {
        fun logHeadsetPtt() {
            log("hon_headset_ptt")
        }

        /**
         * Sends one event per button, using its lowercased name with an "aina_" prefix. An empty
         * set sends nothing.
         */
        fun logAina(buttons:Set<IAinaPttVoiceResponder.Button>) {
            buttons.map { it.name.lowercase() }
                    .map { "aina_$it" }
                    .forEach { log(it) }
        }

        /**
         * Every hard-button event shares the "hard_button" name and differs only in the "name"
         * parameter.
         */
        private fun log(button: String) {
            ThreadExecutors.scheduleWork {
                FirebaseAnalyticsModule.send("hard_button",
                    Bundle().apply {
                        putString("name", button)
                    }
                )
            }
        }
    }

    object PreferenceChanged {
        /**
         * Only these two GUI elements are reported; changes to any other preference are ignored.
         */
        private val elementsMap = mapOf(
                EGuiElement.EnableBiometricAuthentication to "EnableBiometricAuthentication",
                EGuiElement.UsePushNotifications to "UsePushNotifications"
        )

        /**
         * The lookup relies on the passed IGuiElement being equal to one of the EGuiElement keys.
         * The value is sent exactly as the caller formatted it.
         */
        fun logPreferenceChange(guiElement: IGuiElement, value: String) {
            val setting = elementsMap[guiElement]
            if (!TextUtils.isEmpty(setting)) {
                ThreadExecutors.scheduleWork {
                    FirebaseAnalyticsModule.send("preference_changed",
                        Bundle().apply {
                            putString("preference_changed_setting", setting)
                            putString("preference_changed_value", value)
                        }
                    )
                }
            }
        }
    }
}
