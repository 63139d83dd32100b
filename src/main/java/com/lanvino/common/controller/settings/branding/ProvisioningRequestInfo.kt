/*
 * Holds the details of one provisioning request as public mutable fields, each tagged with a
 * SettingTypeId string. These details are its type, timing, state history, target, payloads, HTTP
 * result and error. toString renders a chosen subset as labelled lines, each starting with the
 * bracketed prefix, and puts the payloads last.
 */
package com.lanvino.common.controller.settings.branding

import android.text.TextUtils
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestState
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType
import com.lanvino.common.controller.settings.core.types.SettingTypeId
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.AbstractMap

@Suppress("PropertyName")
class ProvisioningRequestInfo
{
    @JvmField @SettingTypeId("ENUM<com.lanvino.common.controller.provisioning.core.ProvisioningRequest\$ERequestType>") var type : ERequestType? = null
    // Epoch milliseconds: toString passes it to DateFormat.format, which treats a Number as a
    // millisecond instant, so 0 prints the epoch start in the default time zone.
    @JvmField @SettingTypeId("LONG") var time : Long = 0
    @JvmField @SettingTypeId("ENUM<com.lanvino.common.controller.provisioning.core.ProvisioningRequest\$ERequestState>") var state : ERequestState? = null
    // Per-state timestamps in epoch milliseconds, read only for the debug info line.
    @JvmField @SettingTypeId("EMAP<com.lanvino.common.controller.provisioning.core.ProvisioningRequest\$ERequestState,LONG>") var stateTimestamps : AbstractMap<ERequestState, Long>? = null


    @JvmField @SettingTypeId("STR") var username : String? = null
    @JvmField @SettingTypeId("STR") var serverUrl : String? = null

    @JvmField @SettingTypeId("STR") var requestData : String? = null
    @JvmField @SettingTypeId("STR") var responseData : String? = null

    @JvmField @SettingTypeId("INT") var httpResponseCode : Int = 0

    @JvmField @SettingTypeId("STR") var error : String? = null
    @JvmField @SettingTypeId("STR") var errorMessage : String? = null

    companion object
    {
        // Both formatters use the default locale and time zone; TimeFormatter drops the date so
        // the debug chain stays short, e.g. 14:03:05.123.
        private val DateFormatter : DateFormat = SimpleDateFormat("dd.MM.yyyy, HH:mm:ss.SSS")
        private val TimeFormatter : DateFormat = SimpleDateFormat("HH:mm:ss.SSS")
    }

    // Every section is on by default, and @JvmOverloads gives Java callers overloads that drop
    // flags from the end only. Each later section prepends a newline only when text already
    // exists, so output never starts with a blank line. A null prefix shows as "[null]".
    @JvmOverloads
    fun toString(title : String?, prefix : String?, addType : Boolean = true, addTime : Boolean = true, addState : Boolean = true, addUsername : Boolean = true, addServer : Boolean = true, addRequest : Boolean = true, addResponse : Boolean = true, addHttpCode : Boolean = true, addError : Boolean = true, addErrorMessage : Boolean = true, addDebugInfo : Boolean = true) : String
    {
        return StringBuilder().apply {
            // The title line ends with its own newline, which is why the type line below does not
            // add one.
            if(!TextUtils.isEmpty(title))                                               append("[").append(prefix).append("] ").append(title).append("\n")
            if(addType)                                                                 append("[").append(prefix).append("] Request type         : ").append(type)
            if(addTime) {if(isNotEmpty()) append("\n")                                  ; append("[").append(prefix).append("] Request time         : ").append(DateFormatter.format(time)) }
            if(addState) {if(isNotEmpty()) append("\n")                                 ; append("[").append(prefix).append("] Request state        : ").append(state) }
            if(addUsername) {if(isNotEmpty()) append("\n")                              ; append("[").append(prefix).append("] Username             : ").append(username) }
            if(addServer) {if(isNotEmpty()) append("\n")                                ; append("[").append(prefix).append("] Server               : ").append(serverUrl) }
            if(addHttpCode) {if(isNotEmpty()) append("\n")                              ; append("[").append(prefix).append("] Http response code   : ").append(httpResponseCode) }
            // Error and error message are left out when null or empty even if flagged, unlike the
            // other fields, which print "null".
            if(addError && !TextUtils.isEmpty(error)) {if(isNotEmpty()) append("\n")    ; append("[").append(prefix).append("] Error                : ").append(error)  }
            if(addErrorMessage && !TextUtils.isEmpty(errorMessage)) {if(isNotEmpty()) append("\n")  ; append("[").append(prefix).append("] Error message        : ").append(errorMessage)  }
            if(addDebugInfo)
            {
                stateTimestamps?.let { stateTimestamps ->
                    if (stateTimestamps.isNotEmpty())
                    {
                        if(isNotEmpty()) append("\n")
                        append("[").append(prefix).append("] Debug info           : ")
                        // Walking the enum rather than the map prints states in declaration order,
                        // e.g. Started(10:00:00.000) -> next(10:00:01.250). Any state other than
                        // Started is preceded by an arrow, so a chain that lacks Started begins
                        // with " -> ".
                        for(state in ERequestState.values())
                        {
                            stateTimestamps[state]?.let { timestamp ->
                                if(state != ERequestState.Started) append(" -> ")
                                append(state).append("(").append(TimeFormatter.format(timestamp)).append(")")
                            }
                        }
                    }
                }
            }
            // Payloads come last and start on the line after their label; an empty payload is left
            // out.
            if(addRequest && !TextUtils.isEmpty(requestData))                           { if(isNotEmpty()) append("\n"); append("[").append(prefix).append("] Request              :\n").append(requestData)  }
            if(addResponse && !TextUtils.isEmpty(responseData))                         { if(isNotEmpty()) append("\n"); append("[").append(prefix).append("] Response             :\n").append(responseData)  }
        }.toString()
    }
}
