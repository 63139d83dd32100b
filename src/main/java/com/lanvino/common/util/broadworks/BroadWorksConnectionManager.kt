/*
 * Wraps the BroadWorks XSI interface for one user. Each load method builds a services or
 * directories URL, sends an authenticated GET and hands the body to XsiParser. Each set, create
 * and delete method serializes an object with XsiSerializer and sends PUT, POST or DELETE. All
 * requests go through the four xsi*Connection helpers, which open a connection with automatic
 * redirects off, attach a BroadWorks auth header through HttpBasicUtility and pass the connection
 * to handleHttpResponse. That method turns the status into an HttpResultData and may call a helper
 * again for a checked redirect or a single 401 retry. Failures are logged and come back as null,
 * an empty list or the default HttpResultData.
 */
package com.lanvino.common.util.broadworks

import android.webkit.URLUtil
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ELoggingLevel
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.xml.XsiParser
import com.lanvino.common.util.broadworks.xml.XsiSerializer
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.IOException
import java.net.URL

/**
 * Holds no state of its own. Read requests authenticate with the name and password the caller
 * passes in. PUT, POST and DELETE, plus every redirect or 401 retry of a GET, take the user name
 * and password from BroadworksModule at the moment of the call.
 */
object BroadWorksConnectionManager{
    private const val TAG = "BroadWorksConnectionManager"

    /**
     * The defaults mean that no usable response was handled: code -999 and resultOK false come
     * back when serialization or the connection throws, or when a non-success status has no error
     * stream. On success, body holds the raw response text.
     */
    data class HttpResultData(
        val body : String = "",
        val code: Int = -999,
        val resultOK: Boolean = false
    )

    /**
     * Read from BriaGraph on every access, so requests use whatever credentials the module holds
     * at that moment. A null module passes null name and password to the header builders.
     */
    private val broadWorksModule : BroadworksModule?
        get() = BriaGraph.broadWorksModule

    /**
     * An empty service name makes the URL end in /services/, which asks for the service list
     * itself. A failed request still reaches the parser, with the default empty body; if parsing
     * throws, the exception is logged and an empty list is returned.
     */
    fun loadAvailableServices(authorizationName: String, password: String, xsiServer: String): ArrayList<Service>
    {
        val data = getFromServer("", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseAvailableServices(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return arrayListOf()
    }

    /**
     * Every load method follows this pattern: GET the service, parse the body and return null when
     * parsing throws. The HTTP result code is never exposed to the caller.
     */
    fun loadBroadWorksAnywhere(authorizationName: String, password: String, xsiServer: String): BroadWorksAnywhere?
    {
        val data = getFromServer("BroadWorksAnywhere", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseBroadWorksAnywhere(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun setBroadWorksAnywhere(broadWorksAnywhere: BroadWorksAnywhere?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            // A null broadWorksAnywhere throws at the !! and is caught here, so the caller gets the
            // default HttpResultData (code -999, resultOK false) and nothing is sent.
            val xsi = XsiSerializer.serialize(broadWorksAnywhere!!)
            return setToServer("BroadWorksAnywhere", xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    /**
     * number is appended to the path as given; for example, number 100 requests
     * BroadWorksAnywhere/Location/100.
     */
    fun loadBroadWorksAnywhereLocation(authorizationName: String, password: String, xsiServer: String, number: String): BroadWorksAnywhereLocation?
    {
        val data = getFromServer("BroadWorksAnywhere/Location/" + number, authorizationName, password, xsiServer)
        try {
            return XsiParser.parseBroadWorksAnywhereLocation(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun setBroadWorksAnywhereLocation(broadWorksAnywhereLocation: BroadWorksAnywhereLocation?, authorizationName: String, xsiServer: String, number: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(broadWorksAnywhereLocation!!)
            return setToServer("BroadWorksAnywhere/Location/" + number, xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    /**
     * DELETE sends no body and takes its credentials from the module, so no password parameter is
     * needed.
     */
    fun deleteBroadWorksAnywhereLocation(authorizationName: String, xsiServer: String, number: String): HttpResultData
    {
        val url = createXsiUrl("BroadWorksAnywhere/Location/" + number, authorizationName, xsiServer)
        return xsiDELETEConnection(url)
    }

    /**
     * Creation POSTs to the Location collection without a number, whereas set PUTs to one numbered
     * location. A null location throws at the !!, and the default result is returned.
     */
    fun createBroadWorksAnywhereLocation(broadWorksAnywhereLocation: BroadWorksAnywhereLocation?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(broadWorksAnywhereLocation!!)
            val url = createXsiUrl("BroadWorksAnywhere/Location", authorizationName, xsiServer)
            return xsiPOSTConnection(url, xsi)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    fun loadCallForwardingAlways(authorizationName: String, password: String, xsiServer: String): CallForwardingAlways?
    {
        val data = getFromServer("CallForwardingAlways", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseCallForwardingAlways(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    /**
     * The PUT replaces the service settings with the serialized object. The result's code is 200
     * on success, or the errorCode parsed from the server's error body otherwise.
     */
    fun setCallForwardingAlways(callForwardingAlways: CallForwardingAlways?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(callForwardingAlways!!)
            return setToServer("CallForwardingAlways", xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    fun loadCallForwardingBusy(authorizationName: String, password: String, xsiServer: String): CallForwardingBusy?
    {
        val data = getFromServer("CallForwardingBusy", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseCallForwardingBusy(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun setCallForwardingBusy(callForwardingBusy: CallForwardingBusy?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(callForwardingBusy!!)
            return setToServer("CallForwardingBusy", xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    fun loadCallForwardingNoAnswer(authorizationName: String, password: String, xsiServer: String): CallForwardingNoAnswer?
    {
        val data = getFromServer("CallForwardingNoAnswer", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseCallForwardingNoAnswer(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun setCallForwardingNoAnswer(callForwardingNoAnswer: CallForwardingNoAnswer?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(callForwardingNoAnswer!!)
            return setToServer("CallForwardingNoAnswer", xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    fun loadDoNotDisturb(authorizationName: String, password: String, xsiServer: String): DoNotDisturb?
    {
        val data = getFromServer("DoNotDisturb", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseDoNotDisturb(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    /**
     * A null argument throws at the !! before any request is made, so the caller receives code
     * -999.
     */
    fun setDoNotDisturb(doNotDisturb: DoNotDisturb?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(doNotDisturb!!)
            return setToServer("DoNotDisturb", xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    fun loadRemoteOffice(authorizationName: String, password: String, xsiServer: String): RemoteOffice?
    {
        val data = getFromServer("RemoteOffice", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseRemoteOffice(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun setRemoteOffice(remoteOffice: RemoteOffice?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(remoteOffice!!)
            return setToServer("RemoteOffice", xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    fun loadSimultaneousRingPersonal(authorizationName: String, password: String, xsiServer: String): SimultaneousRingPersonal?
    {
        val data = getFromServer("SimultaneousRingPersonal", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseSimultaneousRingPersonal(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun setSimultaneousRingPersonal(simultaneousRingPersonal: SimultaneousRingPersonal?, authorizationName: String, xsiServer: String): HttpResultData
    {
        try {
            val xsi = XsiSerializer.serialize(simultaneousRingPersonal!!)
            return setToServer("SimultaneousRingPersonal", xsi, authorizationName, xsiServer)
        }
        catch (e: Exception){
            Log.i(TAG, e.message)
        }
        return HttpResultData()
    }

    /**
     * Call logs are read from the directories tree rather than from services, using the caller's
     * credentials.
     */
    fun loadBasicCallLogs(authorizationName: String, password: String, xsiServer: String): CallLogs?
    {
        val data = getFromDirectoryServer("CallLogs", authorizationName, password, xsiServer)
        try {
            return XsiParser.parseBasicCallLogs(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun loadEnhancedCallLogs(authorizationName: String, password: String, xsiServer: String): EnhancedCallLogs?
    {
        // Passing -1 for both start and results leaves the paging query off, so the server's
        // default page is returned.
        return loadEnhancedCallLogs(-1, -1, authorizationName, password, xsiServer)
    }

    private fun loadEnhancedCallLogs(start: Int, results: Int, authorizationName: String, password: String, xsiServer: String): EnhancedCallLogs?
    {
        // Paging is added only when both values are 0 or more. Start 0 with results 50 gives
        // EnhancedCallLogs?start=0&results=50; if either value is -1, the name stays
        // EnhancedCallLogs.
        val serviceName = "EnhancedCallLogs" + if (start > -1 && results > -1) "?start=" + start + "&results=" + results else ""
        val data = getFromDirectoryServer(serviceName, authorizationName, password, xsiServer)
        try {
            return XsiParser.parseEnhancedCallLogs(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    fun deleteBasicCallLog(callStatus:Int, id:String, authorizationName: String, xsiServer: String):HttpResultData{
        return deleteCallLog("CallLogs", callStatus, id, authorizationName, xsiServer)
    }
    fun deleteEnhancedCallLog(callStatus:Int, id:String, authorizationName: String, xsiServer: String):HttpResultData
    {
        return deleteCallLog("EnhancedCallLogs", callStatus, id, authorizationName, xsiServer)
    }

    /**
     * The path grows only when the status maps to a non-empty string, and the id is appended only
     * after a status. For example, status 2 with id abc gives CallLogs/missed/abc; status -1 gives
     * just CallLogs and ignores the id; status 7 gives CallLogs/None/abc.
     */
    private fun deleteCallLog(serviceName: String, callStatus:Int, id:String, authorizationName: String, xsiServer: String):HttpResultData{
        var service = serviceName;
        val status = callStatusToString(callStatus)
        if(!status.isNullOrEmpty())
        {
            service += "/$status"
            if(!id.isNullOrEmpty()){
                service += "/$id"
            }
        }
        return deleteFromDirectoryServer(service, authorizationName, xsiServer)
    }

    /**
     * Asks Personal with empty name and number filters. password may be null here and is passed
     * straight on to the auth header builder.
     */
    fun loadPersonal(authorizationName: String, password: String?, xsiServer: String): Personal?
    {
        val data = xsiGETConnection(createDirectoriesXsiUrl("Personal", authorizationName, xsiServer) + "?name=&number=", authorizationName, password)
        try {
            return XsiParser.parsePersonal(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    /**
     * Paging is always added here. Start 1 with results 50 requests Enterprise?start=1&results=50.
     */
    fun loadEnterprise(authorizationName: String, password: String, xsiServer: String, start: Int, results: Int): Enterprise?
    {
        val data = getFromDirectoryServer("Enterprise", authorizationName, password, xsiServer, start, results)
        try {
            return XsiParser.parseEnterprise(data.body)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        return null
    }

    /**
     * Starts a call through the calls/new action by POSTing a fixed CallStartInfo body. The target
     * number travels in the URL query, not in the body.
     */
    fun callEnterpriseNumber(phoneNumber: String, authorizationName: String, xsiServer: String): HttpResultData {
        val url = createCallXsiUrl(phoneNumber, authorizationName, xsiServer)
        return xsiPOSTConnection(url, createXsiCallNumber())
    }

    private fun getXsiServerName(xsiServer: String): String{
        return if (!URLUtil.isNetworkUrl(xsiServer)) "https://" + xsiServer else xsiServer
    }

    private fun createCallXsiUrl(number: String, authorizationName: String, xsiServer: String): String{
        // The plus is escaped first so that the query does not read it as a space; +100 becomes
        // %2B100 before removeDomain sees it.
        val escapedNumber = number.replace("+", "%2B")
        val numberWithoutDomain = SipAddressUtils.removeDomain(escapedNumber)
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/$authorizationName/calls/new?address=$numberWithoutDomain"
    }

    private fun createXsiUrl(serviceName: String, authorizationName: String, xsiServer: String): String{
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/$authorizationName/services/$serviceName"
    }

    private fun createDirectoriesXsiUrl(serviceName: String, authorizationName: String, xsiServer: String): String{
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/$authorizationName/directories/$serviceName"
    }

    private fun createDirectoriesXsiUrl(serviceName: String, authorizationName: String, xsiServer: String, start: Int, results: Int): String{
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/$authorizationName/directories/$serviceName?start=$start&results=$results"
    }

    private fun getFromServer(serviceName: String, authorizationName: String, password: String, xsiServer: String): HttpResultData
    {
        val url = createXsiUrl(serviceName, authorizationName, xsiServer)
        return xsiGETConnection(url, authorizationName, password)
    }

    private fun getFromDirectoryServer(serviceName: String, authorizationName: String, password: String, xsiServer: String): HttpResultData
    {
        val url = createDirectoriesXsiUrl(serviceName, authorizationName, xsiServer)
        return xsiGETConnection(url, authorizationName, password)
    }

    private fun getFromDirectoryServer(serviceName: String, authorizationName: String, password: String, xsiServer: String, start: Int, results: Int): HttpResultData
    {
        val url = createDirectoriesXsiUrl(serviceName, authorizationName, xsiServer, start, results)
        return xsiGETConnection(url, authorizationName, password)
    }

    private fun deleteFromDirectoryServer(serviceName: String, authorizationName: String, xsiServer: String): HttpResultData
    {
        val url = createDirectoriesXsiUrl(serviceName, authorizationName, xsiServer)
        return xsiDELETEConnection(url)
    }

    private fun setToServer(serviceName: String, xsiRequest: String, authorizationName: String, xsiServer: String): HttpResultData
    {
        val url = createXsiUrl(serviceName, authorizationName, xsiServer)
        return xsiPUTConnection(url, xsiRequest)
    }

    /**
     * basicAuth goes both to the header builder and to handleHttpResponse, where true permits one
     * retry after a 401.
     */
    private fun xsiGETConnection(xsiURL: String, authorizationName: String?, password: String?, basicAuth: Boolean = true): HttpResultData
    {
        var conn : CpcHttpConnection? = null
        try
        {
            val url = URL(xsiURL)

            conn = Factories.getHttpClientFactory().newHttpConnection(url).apply {
                // Redirects are turned off so that every 3xx reaches handleHttpResponse, which
                // checks the target with isRedirectAllowed before following it.
                instanceFollowRedirects = false
            }

            // The logging level is read anew on each request, so verbose logging of URLs and
            // bodies starts or stops without a restart.
            if( BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose )
            {
                Log.i(TAG,">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.i(TAG, "xsiURL = $xsiURL")
            }
            // The returned connection replaces conn, so the finally block disconnects the one that
            // was actually used.
            conn = HttpBasicUtility.handleHttpAuthenticationBW(conn, HttpBasicUtility.getBWHTTPAuthHeader(basicAuth, authorizationName, password), "GET", "BriaVoip", true, false, "")
            return handleHttpResponse(conn, "", basicAuth)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        finally {
            // Runs after handleHttpResponse has read the body, including any nested redirect or
            // retry, which opens and closes its own connection.
            conn?.disconnect()
        }
        return HttpResultData()
    }

    private fun xsiPUTConnection(xsiURL: String, xsiRequest: String, basicAuth: Boolean = true): HttpResultData
    {
        var conn : CpcHttpConnection? = null
        try
        {
            val url = URL(xsiURL)

            conn = Factories.getHttpClientFactory().newHttpConnection(url).apply {
                instanceFollowRedirects = false
            }

            if( BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose )
            {
                Log.i(TAG,">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.i(TAG, "xsiURL = $xsiURL")
                Log.i(TAG, "Content = $xsiRequest")
            }

            // PUT sends the stored BroadWorks credentials as GET does, with the XSI body in the request.
            conn = HttpBasicUtility.handleHttpAuthenticationBW(conn, HttpBasicUtility.getBWHTTPAuthHeader(basicAuth, broadWorksModule?.bwUserName, broadWorksModule?.bwPassword), "PUT", "", true, true, xsiRequest)
            return handleHttpResponse(conn, xsiRequest, basicAuth)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        finally {
            conn?.disconnect()
        }
        return HttpResultData()
    }

    private fun xsiPOSTConnection(xsiURL: String, xsiRequest: String, basicAuth: Boolean = true): HttpResultData
    {
        var conn : CpcHttpConnection? = null
        try
        {
            val url = URL(xsiURL)

            conn = Factories.getHttpClientFactory().newHttpConnection(url).apply {
                instanceFollowRedirects = false
            }

            if( BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose )
            {
                Log.i(TAG,">>>>>>>>>>>> Sent to Broadsoft server:")
                Log.i(TAG, "xsiURL = $xsiURL")
                Log.i(TAG, "Content = $xsiRequest")
            }

            // Same as PUT except for the method. Both createBroadWorksAnywhereLocation and
            // callEnterpriseNumber reach the server through here.
            conn = HttpBasicUtility.handleHttpAuthenticationBW(conn, HttpBasicUtility.getBWHTTPAuthHeader(basicAuth, broadWorksModule?.bwUserName, broadWorksModule?.bwPassword), "POST", "", true, true, xsiRequest)
            return handleHttpResponse(conn, xsiRequest, basicAuth)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        finally {
            conn?.disconnect()
        }
        return HttpResultData()
    }

    private fun xsiDELETEConnection(xsiURL: String, basicAuth: Boolean = true): HttpResultData
    {
        var conn : CpcHttpConnection? = null
        try
        {
            val url = URL(xsiURL)

            conn = Factories.getHttpClientFactory().newHttpConnection(url).apply {
                instanceFollowRedirects = false
            }

            if( BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose )
            {
                Log.i(TAG,"Sent to Broadsoft server: ")
                Log.i(TAG, "xsiURL = $xsiURL")
            }

            // use the stored BroadWorks credentials only when both are present
            val bwUserName = broadWorksModule?.bwUserName
            val bwPassword = broadWorksModule?.bwPassword;
            // When either the name or the password is missing, an empty header string is sent,
            // whatever basicAuth is. A 401 retry then takes the same branch again.
            conn = if (!bwUserName.isNullOrEmpty())
            {
                if (!bwPassword.isNullOrEmpty())
                    HttpBasicUtility.handleHttpAuthenticationBW(conn, HttpBasicUtility.getBWHTTPAuthHeader(basicAuth, bwUserName, bwPassword), "DELETE", "", true, false, "")
                else
                    HttpBasicUtility.handleHttpAuthenticationBW(conn, "", "DELETE", "", true, false, "")
            }
            else
                HttpBasicUtility.handleHttpAuthenticationBW(conn, "", "DELETE", "", true, false, "")

            return handleHttpResponse(conn, "", basicAuth)
        }
        catch (e: Exception) {
            Log.i(TAG, e.message)
        }
        finally {
            conn?.disconnect()
        }
        return HttpResultData()
    }

    @Throws(IOException::class)
    private fun handleHttpResponse(conn: CpcHttpConnection, xsiRequest: String = "", basicAuth: Boolean = true): HttpResultData
    {
        // Reading the code sends the request. An IOException here reaches the calling helper,
        // which logs it and returns the default result.
        val httpResponseCode = conn.responseCode

        if( BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose )
        {
            Log.i(TAG, "Http response code: $httpResponseCode; message: ${conn.responseMessage}")
            Log.i(TAG, "Http xsiRequest content: $xsiRequest")
        }

        var resultData = HttpResultData()

        // These are read before the inner try, so a null module throws here, and the calling
        // helper's catch returns the default result.
        val bwUserName = broadWorksModule!!.bwUserName
        val bwPassword = broadWorksModule!!.bwPassword

        try
        {
            when(httpResponseCode){
                200,201 ->{
                    val responseStr = HttpBasicUtility.readFromInputStream(conn.inputStream)
                    if( BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose )
                        Log.i(TAG, "Http response body: [$responseStr]")
                    // Both 200 and 201 are reported with code 200 and resultOK true.
                    return HttpResultData(responseStr,200, true)
                }
                301, 302, 303 -> {
                    // redirects are followed manually, repeating the original request method
                    var reDir = conn.getHeaderField("Location")
                    if( reDir.startsWith("/") )
                        reDir = "${conn.url.protocol}://${conn.url.authority}$reDir"
                    if( BriaGraph.settings.getEnum(ESetting.LoggingLevel, ELoggingLevel::class.java) == ELoggingLevel.Verbose )
                        Log.i(TAG,"redirected url=$reDir")
                    // A refused redirect does not return. It falls through to the error-stream
                    // handling below, which usually yields the default result.
                    if( !isRedirectAllowed(conn.url, URL(reDir)) )
                    {
                        Log.e(TAG, "Redirect to a different host or a less secure protocol is not followed")
                    }
                    else if( conn.requestMethod.equals("POST", ignoreCase = true) )
                    {
                        return xsiPOSTConnection(reDir, xsiRequest)
                    }
                    else
                    {
                        // A redirected GET authenticates with the module's credentials rather than
                        // the caller's. A method not listed here also falls through to the
                        // error-stream handling.
                        if( conn.requestMethod.equals("GET", ignoreCase = true) )
                            return xsiGETConnection(reDir, bwUserName, bwPassword)
                        else if( conn.requestMethod.equals("DELETE", ignoreCase = true) )
                            return xsiDELETEConnection(reDir)
                        else if( conn.requestMethod.equals("PUT", ignoreCase = true) )
                            return xsiPUTConnection(reDir, xsiRequest)
                    }
                }
                // A 401 is retried only while basicAuth is true. The retry keeps the request method
                // and passes basicAuth = false, so a second 401 is not retried and falls through to
                // the error-stream handling below.
                401 ->{
                    // retry once with the stored BroadWorks credentials, the user without its domain
                    if( basicAuth ) {
                        // The retry goes to the same URL that answered 401, including any query
                        // string.
                        val url = conn.url.toString()
                        when (conn.requestMethod.uppercase()) {
                            "GET" -> return xsiGETConnection(url, bwUserName, bwPassword, false)
                            "PUT" -> return xsiPUTConnection(url, xsiRequest, false)
                            "POST" -> return xsiPOSTConnection(url, xsiRequest, false)
                            "DELETE" -> return xsiDELETEConnection(url, false)
                        }
                    }
                }
            }

            // Reached for every status not handled above, for a refused or unmatched redirect, and
            // for a 401 that is not retried.
            val errorStream = conn.errorStream
            if( errorStream != null )
            {
                val responseStr = HttpBasicUtility.readFromInputStream(errorStream)
                val errorInfo = XsiParser.parseErrorInfo(responseStr)
                Log.e(TAG, "Http response error: [$errorInfo]")
                // code is the errorCode parsed from the body, not the HTTP status. If it is not
                // numeric, toInt throws, and the default result is kept.
                resultData = HttpResultData(errorInfo.summaryEnglish,errorInfo.errorCode.toInt(), false)
            }
        }
        catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return resultData
    }

    /**
     * Allows only http or https targets on the same host, and never a step down from https. For
     * example, https to http on the same host is false, http to https on the same host is true,
     * and any other scheme is false.
     */
    private fun isRedirectAllowed(from: URL, to: URL): Boolean
    {
        val toHttps = to.protocol.equals("https", ignoreCase = true)
        val toHttp = to.protocol.equals("http", ignoreCase = true)
        if (!toHttps && !toHttp)
            return false
        if (from.protocol.equals("https", ignoreCase = true) && !toHttps)
            return false
        // Hosts are compared case-insensitively. Ports are not compared, so a move to another port
        // on the same host is allowed.
        return to.host.equals(from.host, ignoreCase = true)
    }

    /**
     * -1 maps to the empty string so that deleteCallLog deletes at the service level. Any unlisted
     * value maps to None, which is non-empty and is appended to the path.
     */
    private fun callStatusToString(callStatus: Int):String = when(callStatus){
        -1 -> ""
        0 -> "received"
        1 -> "placed"
        // 2 and 5 both address the missed list.
        2, 5 -> "missed"
        else -> "None"
    }
    private fun createXsiCallNumber(): String
    {
        // A constant body for the calls/new POST; nothing in it depends on the number being
        // called.
        return "<?xml version='1.0' encoding='UTF-8'?><CallStartInfo xmlns='http://schema.broadsoft.com/xsi'>" +
                "<externalTrackingId>70:1</externalTrackingId>" +
                "</CallStartInfo>"
    }
}
