/*
 * Wraps one HttpURLConnection and forwards each call to it unchanged, so callers such as
 * HttpBasicUtility configure, send and read a request through this type. The usual
 * HttpURLConnection order holds: settings and headers first, then connect or the output stream,
 * then the response. The one addition, setCustomCpcCertValidation, swaps in its own TLS socket
 * factory and host-name verifier for an HTTPS connection when asked.
 */
package com.lanvino.common.util.http.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** An HTTP(S) connection of the app, over {@link HttpURLConnection}. */
public class CpcHttpConnection
{
	/**
	 * Set once at construction, so each wrapper serves exactly one request.
	 */
	private final HttpURLConnection mConnection;

	public CpcHttpConnection(HttpURLConnection connection)
	{
		mConnection = connection;
	}

	/** With ignoreCertVerify an HTTPS connection accepts any certificate and host name. */
	public void setCustomCpcCertValidation(boolean ignoreCertVerify) throws GeneralSecurityException
	{
		// Returns without changes when verification is kept or the connection is plain HTTP, so it
		// may be called for any URL.
		if (!ignoreCertVerify || !(mConnection instanceof HttpsURLConnection)) return;
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager()
		{
			@Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			@Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		((HttpsURLConnection) mConnection).setSSLSocketFactory(context.getSocketFactory());
		((HttpsURLConnection) mConnection).setHostnameVerifier((host, session) -> true);
	}

	public void setInstanceFollowRedirects(boolean follow) { mConnection.setInstanceFollowRedirects(follow); }

	public void setRequestProperty(String key, String value) { mConnection.setRequestProperty(key, value); }

	/**
	 * Throws ProtocolException for an unknown method or once the connection is made.
	 */
	public void setRequestMethod(String method) throws IOException { mConnection.setRequestMethod(method); }

	public void setConnectTimeout(int timeout) { mConnection.setConnectTimeout(timeout); }

	public void setReadTimeout(int timeout) { mConnection.setReadTimeout(timeout); }

	public void setDoOutput(boolean doOutput) { mConnection.setDoOutput(doOutput); }

	public boolean getDoOutput() { return mConnection.getDoOutput(); }

	public void setDoInput(boolean doInput) { mConnection.setDoInput(doInput); }

	public boolean getDoInput() { return mConnection.getDoInput(); }

	public int getConnectTimeout() { return mConnection.getConnectTimeout(); }

	public int getReadTimeout() { return mConnection.getReadTimeout(); }

	/**
	 * getOutputStream, getInputStream and getResponseCode also connect implicitly, so calling this
	 * is optional.
	 */
	public void connect() throws IOException { mConnection.connect(); }

	/**
	 * Must be called before connecting; the output stream must then receive exactly length bytes.
	 */
	public void setFixedLengthStreamingMode(int length) { mConnection.setFixedLengthStreamingMode(length); }

	public OutputStream getOutputStream() throws IOException { return mConnection.getOutputStream(); }

	/**
	 * Sends the request if it has not been sent yet; returns -1 when the response is not valid
	 * HTTP.
	 */
	public int getResponseCode() throws IOException { return mConnection.getResponseCode(); }

	public String getResponseMessage() throws IOException { return mConnection.getResponseMessage(); }

	/**
	 * Throws on a 4xx or 5xx status, e.g. FileNotFoundException for 404, and the body must then be
	 * read from getErrorStream.
	 */
	public InputStream getInputStream() throws IOException { return mConnection.getInputStream(); }

	public boolean getInstanceFollowRedirects() { return mConnection.getInstanceFollowRedirects(); }

	public String getRequestMethod() { return mConnection.getRequestMethod(); }

	public URL getURL() { return mConnection.getURL(); }

	public String getHeaderField(String name) { return mConnection.getHeaderField(name); }

	/**
	 * Null when there was no error or the error had no body.
	 */
	public InputStream getErrorStream() { return mConnection.getErrorStream(); }

	/**
	 * May close the underlying socket instead of keeping it for reuse.
	 */
	public void disconnect() { mConnection.disconnect(); }
}
