/*
 * Performs one blocking HTTP POST of form-encoded credentials and records its course in info for
 * the log. Because execute blocks on the network, Provisioning runs it in background work. execute
 * returns null or a ProvisioningError. On success, the body is left in info.responseData for
 * Provisioning.apply, which may call finish again to turn the request into a failure.
 */
package com.lanvino.common.controller.provisioning.core

import android.content.Context
import android.net.ConnectivityManager
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo
import com.lanvino.common.mdm.Factories
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.EnumMap
import javax.net.ssl.SSLException

/** One request to the provisioning server: the credentials posted as a form to [serverUrl]. */
class ProvisioningRequest(
    val id: Int,
    private val username: String?,
    private val password: String?,
    private val serverUrl: String?,
    type: ERequestType = ERequestType.Login
) {
    enum class ERequestType { Login, Refresh }

    /**
     * Each state reached gets a timestamp. A finish after Completed sets the state to Failed and
     * adds the Failed time, while the Completed time is kept.
     */
    enum class ERequestState { Started, Completed, Failed }

    /** What the request did, for the log; the server's answer to an accepted request is its responseData. */
    val info = ProvisioningRequestInfo().also {
        it.type = type
        it.username = username
        it.serverUrl = serverUrl
        // Created here, so setState can write to it with a non-null assertion.
        it.stateTimestamps = EnumMap(ERequestState::class.java)
    }

    /** Returns null when the server accepted the request, else the error. */
    fun execute(context: Context, ignoreCertVerify: Boolean): ProvisioningError? {
        setState(ERequestState.Started)
        info.time = System.currentTimeMillis()
        val error = try {
            // A null serverUrl makes URL throw, which reaches the generic catch and reports
            // ErrorContactingServer.
            val conn = Factories.getHttpClientFactory().newHttpConnection(URL(serverUrl))
            conn.setCustomCpcCertValidation(ignoreCertVerify)
            conn.setRequestMethod("POST")
            conn.setDoOutput(true)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Both values are URL-encoded as UTF-8, so a&b=c is sent as a%26b%3Dc; null
            // credentials are sent as empty.
            val body = "username=" + URLEncoder.encode(username.orEmpty(), "UTF-8") +
                "&password=" + URLEncoder.encode(password.orEmpty(), "UTF-8")
            conn.getOutputStream().use { it.write(body.toByteArray()) }
            info.httpResponseCode = conn.getResponseCode()
            // Only 200 counts as success. 401 and 403 give Unauthorized. Any other code, including
            // other 2xx codes, gives ErrorFromServer with the server's status text as the message.
            when (info.httpResponseCode) {
                HttpURLConnection.HTTP_OK -> {
                    info.responseData = conn.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
                    null
                }
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                    ProvisioningError(id, ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.Unauthorized)
                else -> ProvisioningError(id, ProvisioningError.EError.ErrorFromServer, message = conn.getResponseMessage())
            }
        } catch (e: SSLException) {
            // This catch must come before the one for Exception, or SSL failures would be reported
            // as NoNetwork or Other.
            ProvisioningError(id, ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.SslException)
        } catch (e: Exception) {
            // No active network at the moment of failure gives NoNetwork; otherwise the reason is
            // Other.
            val offline = context.getSystemService(ConnectivityManager::class.java).activeNetwork == null
            ProvisioningError(id, ProvisioningError.EError.ErrorContactingServer,
                if (offline) ProvisioningError.EReason.NoNetwork else ProvisioningError.EReason.Other)
        }
        // Every path through execute ends in finish, so the state ends as Completed or Failed.
        return error.also { finish(it) }
    }

    /** Records how the request ended: with [error], or completed. */
    fun finish(error: ProvisioningError?) {
        // For example, a 403 answer is recorded as "ErrorContactingServer (Unauthorized)", with a
        // null errorMessage.
        info.error = error?.let { "${it.error} (${it.reason})" }
        info.errorMessage = error?.message
        setState(if (error == null) ERequestState.Completed else ERequestState.Failed)
    }

    private fun setState(state: ERequestState) {
        info.state = state
        info.stateTimestamps!![state] = System.currentTimeMillis()
    }
}
