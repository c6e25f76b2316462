package com.gallenia.libs.network;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class HttpClientFactory 
{

	/**
	 * Lazy singleton without synchronization; calls from several threads at once may create more
	 * than one instance.
	 */
	private static HttpClientFactory mInstance = null;
	/**
	 * Keys hold the Context weakly, and clients are held only weakly and may be collected.
	 */
	private Map<Context, WeakReference<HttpClient>> mMapClients = new WeakHashMap<Context, WeakReference<HttpClient>>();

	public static HttpClientFactory getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new HttpClientFactory();
		}
		return mInstance;
	}

	private HttpClientFactory()
	{

	}
	
	/**
	 * Returns null when no client was created for this context or when it has been collected.
	 */
	public HttpClient getHttpClient(Context context)
	{
		WeakReference<HttpClient> reference = mMapClients.get(context);
		if(reference == null)
		{
			return null;
		}
		else
		{
			return reference.get();
		}
	}

	public HttpClient createHttpClient(Context context)
	{
		HttpClient client = null;
		WeakReference<HttpClient> reference = mMapClients.get(context);
		if(reference == null)
		{
			// 创建对象
			client = new HttpClient(context);
			reference = new WeakReference<HttpClient>(client);
			mMapClients.put(context, reference);
		}
		else
		{
			// If the client was collected a new one is created and replaces the stale reference.
			client = reference.get();
			if(client == null)
			{
				client = new HttpClient(context);
				mMapClients.put(context, new WeakReference<HttpClient>(client));
			}
		}
		return client;
	}

}
