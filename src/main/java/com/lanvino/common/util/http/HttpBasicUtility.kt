/*
 * Helpers for HTTP requests: reading and writing bodies as text, building form queries, making
 * Basic Authorization headers, and configuring a CpcHttpConnection. Both handleHttpAuthentication
 * variants go through prepare. prepare sets certificate handling, method, timeouts and headers,
 * and writes the body when output is wanted, so it must run before the response is read. The first
 * use of the object installs a process-wide cookie manager unless one is already set.
 */
package com.lanvino.common.util.http

import android.util.Base64
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.net.CookieHandler
import java.net.CookieManager

object HttpBasicUtility {
    /**
     * Used for both the connect and the read timeout when a caller gives none; 30 seconds.
     */
    private const val TIMEOUT_MS = 30000

    init {
        // a request without credentials goes in the session the server's cookie keeps
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(CookieManager())
    }

    /**
     * Decodes as UTF-8, Kotlin's default for bufferedReader, and closes the stream.
     */
    fun readFromInputStream(input: InputStream): String = input.bufferedReader().use { it.readText() }

    /** The form-encoded query of [params], e.g. "a=1&b=x%40y". */
    fun getQuery(params: Map<String, String>): String =
        params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    /**
     * Writes the text as UTF-8 bytes, then closes the stream.
     */
    fun writeToOutputStream(output: OutputStream, text: String) = output.use { it.write(text.toByteArray()) }

    /** Basic credentials; without [basicAuth] the name goes without its domain. */
    fun getBWHTTPAuthHeader(basicAuth: Boolean, name: String?, password: String?): String {
        // A null name or password becomes "". For example, "alice" and "pw" with basicAuth give
        // "Basic YWxpY2U6cHc=".
        val user = if (basicAuth) name.orEmpty() else SipAddressUtils.removeDomain(name.orEmpty())
        // NO_WRAP keeps the encoded value on one line, because a line break would end the header.
        return "Basic " + Base64.encodeToString("$user:${password.orEmpty()}".toByteArray(), Base64.NO_WRAP)
    }

    /** Prepares a request: [method], the Authorization header and User-Agent when given, and [body] when [doOutput]. */
    fun handleHttpAuthenticationBW(conn: CpcHttpConnection, authHeader: String, method: String, userAgent: String,
                                   verifyCert: Boolean, doOutput: Boolean, body: String): CpcHttpConnection =
        prepare(conn, authHeader, method, userAgent, TIMEOUT_MS, verifyCert, doOutput, body)

    /** As [handleHttpAuthenticationBW], with Basic credentials; a [timeoutMs] of 0 is the default timeout. */
    fun handleHttpAuthentication(conn: CpcHttpConnection, name: String, password: String, method: String, timeoutMs: Int,
                                 userAgent: String?, verifyCert: Boolean, doOutput: Boolean, body: String?): CpcHttpConnection =
        prepare(conn, getBWHTTPAuthHeader(true, name, password), method, userAgent.orEmpty(),
            if (timeoutMs > 0) timeoutMs else TIMEOUT_MS, verifyCert, doOutput, body.orEmpty())

    private fun prepare(conn: CpcHttpConnection, authHeader: String, method: String, userAgent: String, timeoutMs: Int,
                        verifyCert: Boolean, doOutput: Boolean, body: String): CpcHttpConnection {
        // Inverted: verifyCert true leaves the connection's default checking, and false asks
        // CpcHttpConnection to replace it.
        conn.setCustomCpcCertValidation(!verifyCert)
        conn.setRequestMethod(method)
        conn.setConnectTimeout(timeoutMs)
        conn.setReadTimeout(timeoutMs)
        // An empty value is skipped, so passing "" sends no Authorization header.
        if (authHeader.isNotEmpty()) conn.setRequestProperty("Authorization", authHeader)
        if (userAgent.isNotEmpty()) conn.setRequestProperty("User-Agent", userAgent)
        if (doOutput) {
            // The length is counted in bytes, not characters: "é" is 2 bytes in UTF-8.
            val bytes = body.toByteArray()
            conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
            conn.setDoOutput(true)
            // Declares the exact length up front, so the body streams with a Content-Length. The
            // bytes written must match it exactly.
            conn.setFixedLengthStreamingMode(bytes.size)
            // Writing opens the connection, so headers can no longer be set afterwards, and the
            // caller reads the response next.
            conn.outputStream.use { it.write(bytes) }
        }
        return conn
    }
}
