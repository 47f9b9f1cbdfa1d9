/*
 * Fetches a URL's body as text with a blocking HTTP GET, either on the caller's thread through get
 * or on a new thread through getAsync. Each worker thread runs get, then reads the shared volatile
 * listener once and, if one is set, passes it the caller's request id and the body, which is null
 * on failure.
 */
package com.mivirix.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClient
{
	private volatile HttpClientListener	mListener = null;

	/**
	 * Drops the listener, so a request still running when this is called reports to no one.
	 */
	public void destroy()
	{
		mListener = null;
	}

	/**
	 * Builds a new client for each call and shuts its connection manager down in finally, so no
	 * connection outlives the request; a bad URI, a protocol error or an I/O error leaves the
	 * result null.
	 */
	public String get(String url)
	{
		String	websiteData = null;
		DefaultHttpClient client = new DefaultHttpClient();

		try
		{
			URI uri = new URI(url);
			HttpGet method = new HttpGet(uri);
			HttpResponse res = client.execute(method);
			InputStream data = res.getEntity().getContent();
			websiteData = generateString(data);

		} catch(ClientProtocolException e) {

		} catch (IOException e) {

		} catch (URISyntaxException e) {
		} finally {
			client.getConnectionManager().shutdown();
		}

		return websiteData;
	}

	public void getAsync(int requestId, String url)
	{
		HttpGetThread thread = new HttpGetThread(requestId, url);
		thread.start();
	}

	public void setHttpClientListener(HttpClientListener listener)
	{
		mListener = listener;
	}

	/**
	 * Joins lines with a single newline and drops the line terminators at the end, so a body of
	 * a\r\nb\n becomes a\nb; any read error yields null, and the stream is closed either way.
	 */
	private String generateString(InputStream stream)
	{
		InputStreamReader reader = new InputStreamReader(stream);
		BufferedReader buffer = new BufferedReader(reader);
		StringBuilder sb = new StringBuilder();
		String s = null;

		try
		{
			String cur = buffer.readLine();
			while (cur != null)
			{
				sb.append(cur);
				cur = buffer.readLine();
				if(cur != null)
				{
					sb.append("\n");
				}

			}
		}
		catch (IOException e)
		{
			return s;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}

		s = sb.toString();
		return s;
	}

	private class HttpGetThread extends Thread
	{
		private int		mRequestId;
		private String	mUrl;

		public HttpGetThread(int requestId, String url)
		{
			mRequestId = requestId;
			mUrl = url;
		}

		@Override
		public void run()
		{
			String result = get(mUrl);
			// Copying the field once means a destroy on another thread cannot null it between the
			// check and the call.
			HttpClientListener listener = mListener;
			if (listener != null)
			{
				listener.onGetCompleted(HttpClient.this, mRequestId, result);
			}
		}
	}

	public interface HttpClientListener
	{
		void onGetCompleted(HttpClient source, int requestId, String result);
	}
}
