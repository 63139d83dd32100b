package com.lanvino.common.controller.provisioning.core

import android.content.Context
import android.net.ConnectivityManager
import com.lanvino.common.mdm.Factories
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.SSLException

/** One request to the provisioning server: the credentials posted as a form to [serverUrl]. */
class ProvisioningRequest(
    val id: Int,
    private val username: String?,
    private val password: String?,
    private val serverUrl: String?
) {
    enum class ERequestType { Login, Refresh }

    enum class ERequestState { Started, Completed, Failed }

    /** Returns null when the server accepted the request, else the error. */
    fun execute(context: Context, ignoreCertVerify: Boolean): ProvisioningError? {
        return try {
            val conn = Factories.getHttpClientFactory().newHttpConnection(URL(serverUrl))
            conn.setCustomCpcCertValidation(ignoreCertVerify)
            conn.setRequestMethod("POST")
            conn.setDoOutput(true)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val body = "username=" + URLEncoder.encode(username.orEmpty(), "UTF-8") +
                "&password=" + URLEncoder.encode(password.orEmpty(), "UTF-8")
            conn.getOutputStream().use { it.write(body.toByteArray()) }
            when (conn.getResponseCode()) {
                HttpURLConnection.HTTP_OK -> null
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                    ProvisioningError(id, ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.Unauthorized)
                else -> ProvisioningError(id, ProvisioningError.EError.ErrorFromServer, message = conn.getResponseMessage())
            }
        } catch (e: SSLException) {
            ProvisioningError(id, ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.SslException)
        } catch (e: Exception) {
            val offline = context.getSystemService(ConnectivityManager::class.java).activeNetwork == null
            ProvisioningError(id, ProvisioningError.EError.ErrorContactingServer,
                if (offline) ProvisioningError.EReason.NoNetwork else ProvisioningError.EReason.Other)
        }
    }
}
