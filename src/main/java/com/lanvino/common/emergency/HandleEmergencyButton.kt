/*
 * Handles an emergency button press, but only when the EmergencyButtonEnabled setting is on.
 * handleEmergencyButton runs three steps in a fixed order: it dials an emergency number, sets the
 * user's own presence to an emergency status, and sends a POST to a configured URL. The first two
 * steps run on the calling thread inside catch blocks. The URL request is handed to
 * ThreadExecutors, and that task catches and logs its own exceptions.
 */
package com.lanvino.common.emergency

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.catch
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.http.HttpBasicUtility

import java.net.HttpURLConnection
import java.net.URL

/**
 * Used as both the connect and the read timeout, in milliseconds, so each phase may wait up to 60
 * seconds.
 */
const val REQUEST_TIME_OUT: Int = 60000

private const val TAG = "HandleEmergencyButton"

fun handleEmergencyButton(context: Context, getString: (Int) -> String, settings: ISettingsReader<ESetting>, ownPresenceManager: OwnPresenceManager, phoneController: PhoneController) {
    if (!settings.getBool(ESetting.EmergencyButtonEnabled)) {
        Log.d(TAG, "Emergency button not enabled.")
        return
    }

    callEmergencyNumber(settings, phoneController)
    setEmergencyPresenceStatus(getString, ownPresenceManager)
    invokeEmergencyUrl(context, settings)
}

private fun callEmergencyNumber(settings: ISettingsReader<ESetting>, phoneController: PhoneController) {
    catch {
        // A null or empty EmergencyButtonNumber falls back to the first entry of EmergencyNumbers.
        // For example, a list of ["A", "B"] dials "A". If that first entry is empty, no call is
        // made even when later entries are set.
        var emergencyNumber = settings.getStr(ESetting.EmergencyButtonNumber)
        if (emergencyNumber.isNullOrEmpty()) {
            Log.d(TAG, "EmergencyButtonNumber is empty. Trying EmergencyNumbers.")
            val emergencyNumbers = settings.getList(ESetting.EmergencyNumbers, String::class.java)
            emergencyNumber = emergencyNumbers?.firstOrNull()
            if (emergencyNumber.isNullOrEmpty()) {
                Log.w(TAG, "No EmergencyNumbers.")
                // Leaves only the catch lambda, so the presence and URL steps still run.
                return@catch
            }
        }
        Log.i(TAG, "Calling $emergencyNumber")
        phoneController.call(emergencyNumber, null, "", "ptt")
    }
}

private fun setEmergencyPresenceStatus(getString: (Int) -> String, ownPresenceManager: OwnPresenceManager) {
    catch {
        // The status text is looked up through the supplied getString function rather than read
        // from settings.
        val presence = OwnPresence(
            EPresenceStatus.OnThePhone,
            getString(R.string.tEmergencyButtonEmergencyStatus)
        )
        ownPresenceManager.updateAndSavePresence(presence)
    }
}


private fun invokeEmergencyUrl(context: Context, settings: ISettingsReader<ESetting>) {

    ThreadExecutors.scheduleWork(Runnable {
        try {
            val emergencyUrl = settings.getStr(ESetting.EmergencyButtonUrl)
            if (emergencyUrl.isNullOrEmpty()) {
                Log.d(TAG, "EmergencyButtonUrl is empty.")
                return@Runnable
            }

            // The setting is resolved through getBrandedString before it is parsed. A malformed
            // result makes URL() throw, and the catch below handles it.
            val descUrl = LocalString.getBrandedString(context, emergencyUrl)
            val url = URL(descUrl)

            Log.i(TAG, "Posting to $url")
            val urlConnection = Factories.getHttpClientFactory().newHttpConnection(url)
            urlConnection.setRequestMethod("POST")
            urlConnection.setConnectTimeout(REQUEST_TIME_OUT)
            urlConnection.setReadTimeout(REQUEST_TIME_OUT)
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8")
            // No request body is written; reading the response code is what sends the request.
            val respCode = urlConnection.getResponseCode()
            // Only status 200 counts as success. Any other code, including other 2xx codes, reads
            // the error stream.
            val isSuccess =  HttpURLConnection.HTTP_OK == respCode
            val respStr = if (isSuccess) {
                HttpBasicUtility.readFromInputStream(urlConnection.getInputStream())
            } else {
                HttpBasicUtility.readFromInputStream(urlConnection.getErrorStream())
            }
            Log.i(TAG, "Response successful: $isSuccess, code: $respCode, body: $respStr")
        } catch (ex: Exception) {
            // Failures are only logged; the request is not retried.
            Log.i(TAG, "Exception:" + ex.message)
        }
    })
}
