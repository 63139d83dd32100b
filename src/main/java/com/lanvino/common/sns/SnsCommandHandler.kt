/*
 * Routes push notifications by event type and, for provisioning events, parses a JSON command that
 * triggers either a provisioning refresh or a logout. Both actions are held back while a call is
 * active or a conference is live. While held back, they reschedule themselves every second on the
 * shared executor until the conversation ends. processingLogout stays true for as long as a logout
 * is pending, including across those retries.
 */
package com.lanvino.common.sns

import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import org.json.JSONObject
import org.threeten.bp.Duration

class SnsCommandHandler(
    private val callsApi: () -> CallsApiImpl?,
    private val collaborationController: CollaborationController,
    private val provisioning: Provisioning
) {
    companion object {
        private const val TAG = "SnsCommandHandler"
    }

    /**
     * Public and mutable; it is set on the first logout attempt and cleared only after
     * provisioning.logOut() returns.
     */
    var processingLogout = false

    fun handleNotification(eventTypeString: String, eventData: String) {
        // An unrecognised type string becomes Unknown after a bug log, so every input reaches
        // exactly one branch.
        ensure exhaustive when (EventType.fromSdkValue(eventTypeString)) {
            EventType.ServiceMessage -> {
                Log.w(TAG, "Got service message, don't know what to do with it.")
            }
            EventType.Provisioning -> {
                handleProvisioningNotification(eventData)
            }
            EventType.Unknown -> Log.w(TAG, "Got Unknown.")
        }
    }

    fun handleProvisioningNotification(eventData: String) {
        handleProvisioningNotification(Command.parseJson(eventData))
    }

    fun handleProvisioningNotification(command: Command) {
        ensure exhaustive when (command) {
            Command.Error -> Log.e(TAG, "Got an error.")
            Command.Unknown -> Log.w(TAG, "Got an unknown command.")
            Command.Refresh -> reprovision()
            Command.Logout -> logout()
        }
    }

    private fun logout() {
        processingLogout = true

        // If callsApi() returns null, it counts as no call, so only a live conference can then
        // postpone the logout.
        if (callsApi()?.mostImportantCall != null || collaborationController.isConferenceLive) {
            Log.inDebug(TAG, "In conversation, postponing logout.")
            // The retry re-runs this whole check, repeating each second until both conditions
            // clear.
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1)) { logout() }
            return
        }
        Log.d(TAG, "Executing logout command.")

        provisioning.logOut()
        processingLogout = false
    }

    private fun reprovision() {
        // Uses the same guard as logout, written the other way round, but sets no flag while
        // waiting.
        if (callsApi()?.mostImportantCall == null && !collaborationController.isConferenceLive) {
            Log.d(TAG, "Reprovision.")
            provisioning.triggerRefresh()
        } else {
            Log.inDebug(TAG, "In conversation, postponing reprovision.")
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1)) { reprovision() }
        }
    }

    private enum class EventType {
        Unknown,
        ServiceMessage,
        Provisioning
        ;

        companion object {
            fun fromSdkValue(s: String): EventType {
                return when (s) {
                    "CSM" -> ServiceMessage
                    "UNK" -> Unknown
                    "PROV" -> Provisioning
                    else -> {
                        Log.bug(TAG, "Unknown value: $s")
                        Unknown
                    }
                }
            }
        }
    }

    enum class Command {
        Error,
        Unknown,
        Refresh,
        Logout;

        companion object {
            fun parseJson(jsonString: String): Command {
                return try {
                    // getString throws when the text is not JSON or lacks a "cmd" key, and the
                    // catch then returns Error. A present but unrecognised value returns Unknown
                    // instead, for example {"cmd":"logout"} gives Logout while {"cmd":"x"} gives
                    // Unknown.
                    val cmdStr = JSONObject(jsonString).getString("cmd")
                    when (cmdStr) {
                        "refresh" -> Refresh
                        "logout" -> Logout
                        else -> Unknown
                    }
                } catch (e: Exception) {
                    Log.fail(TAG, e)
                    Error
                }
            }
        }
    }
}
