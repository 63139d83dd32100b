/*
 * Holds one shared HttpClientFactory, which opens a URL's connection and wraps it as a
 * CpcHttpConnection.
 */
package com.lanvino.common.mdm;

import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Makes the objects through which the app reaches outside servers. */
public final class Factories
{
	private static final HttpClientFactory sHttpClientFactory = new HttpClientFactory();

	private Factories() {}

	public static HttpClientFactory getHttpClientFactory()
	{
		return sHttpClientFactory;
	}

	public static class HttpClientFactory
	{
		public CpcHttpConnection newHttpConnection(URL url) throws IOException
		{
			// openConnection does not connect yet. The cast throws ClassCastException for URLs
			// whose connection is not HTTP, e.g. file URLs.
			return new CpcHttpConnection((HttpURLConnection) url.openConnection());
		}
	}
}
