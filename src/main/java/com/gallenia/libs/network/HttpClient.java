/*
 * Wraps one AsyncHttpClient and turns its asynchronous callbacks into calls on typed handlers for
 * text, JSON, binary packages, images and uploads. For GET text and JSON requests it can use a
 * database cache keyed by the full URL. A stored body is delivered through the handler's cache
 * callback when the request starts, and later network failures are then not reported. On the path
 * that overrides onHttpCache, each non-empty response is written back through saveHttpData with
 * its Last-Modified and ETag headers, and loadHttpData reads it back. JSON bodies become JsonData
 * objects by reflectively creating the class named in the model.
 */
package com.gallenia.libs.network;

import android.content.Context;

import com.gallenia.libs.db.GalDBHelper;
import com.gallenia.libs.http.AsyncHttpClient;
import com.gallenia.libs.http.AsyncTextResponseHandler;
import com.gallenia.libs.http.AsyncBinaryResponseHandler;
import com.gallenia.libs.http.URLModel;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.model.UploadModel;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClient {

	/**
	 * Used to start every request and to look up the database helper for cache reads and writes.
	 */
	private Context mContext = null;
	/**
	 * One async client shared by every request made through this instance; it is created once in
	 * initHttpClient.
	 */
	private AsyncHttpClient mHttpClient = null;
	
	public HttpClient(Context context)
	{
		mContext = context;
		
		// Must run before any request method, since all of them call mHttpClient directly.
		initHttpClient();
	}
	
	private void initHttpClient()
	{
		try
		{
			if(mHttpClient == null)
			{
				mHttpClient = new AsyncHttpClient();

				// Installs Apache's default SSL socket factory for HTTPS connections; any
				// exception is only printed, and the client field keeps whatever value it reached.
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				mHttpClient.setSSLSocketFactory(sf);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the JsonData subclass named by param.clazz through its no-argument constructor,
	 * stores the URL and raw text, parses, then reports onRequestSuccess. On a reflection failure
	 * only a stack trace is printed and no handler callback fires, so the caller gets neither
	 * success nor failure.
	 */
	private void decodeJsonData(JsonModel param, String result, HttpJSONResponseHandler handler)
	{
		// 根据JsonModel解析Json数据
		String clazz = param.clazz;
		try 
		{
			JsonData data = (JsonData)Class.forName(clazz).newInstance();
			data.setSourceUrl(param.getSourceUrl());
			data.setJsonString(result);
			data.parseJsonData(result);
			handler.onRequestSuccess(param, data);
		} 
		catch (ClassNotFoundException e) 
		{
			// Adds the class name and URL to the message so the log shows which model named a
			// class that could not be loaded.
			new ClassNotFoundException("clazz is : " + param.clazz + "  ==  " + param.getSourceUrl() + e.getMessage()).printStackTrace();
		} 
		catch (InstantiationException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as decodeJsonData, but the result goes to onRequestSuccessFromCache so the
	 * handler can tell stored data from fresh data.
	 */
	private void decodeJsonDataFromCache(JsonModel param, String result, HttpJSONResponseHandler handler)
	{
		// 根据JsonModel解析Json数据
		String clazz = param.clazz;
		try
		{
			JsonData data = (JsonData)Class.forName(clazz).newInstance();
			data.setSourceUrl(param.getSourceUrl());
			data.setJsonString(result);
			data.parseJsonData(result);
			handler.onRequestSuccessFromCache(param, data);
		}
		catch (ClassNotFoundException e)
		{
			new ClassNotFoundException("clazz is : " + param.clazz + "  ==  " + param.getSourceUrl() + e.getMessage()).printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a GET or POST for a JSON model and decodes the body into the model's JsonData class
	 * before calling the handler.
	 */
	public void requestJsonData(final JsonModel param, final HttpJSONResponseHandler handler)
	{
		UrlEncodedFormEntity entity = null;
		final StringBuffer strUrl = new StringBuffer();
		strUrl.append(param.getSourceUrl());
		
		// GET is checked before POST; a model that reports neither sends nothing and gets no
		// callback.
		if(param.isGetMethod())
		{
			if(param.getRequestParams() != null)
			{
				// The query string is appended to the source URL, so the cache key includes the
				// parameters and a different parameter order gives a separate cache entry.
				strUrl.append(param.getRequestParams().toURLParamString());
			}
			
			final String url = strUrl.toString();
			
			boolean cached;
			
			// 判断是否有缓存
			if(param.isDBCache())
			{
				// A cache hit needs the DB cache flag set on the model and a stored row for this
				// exact URL.
				cached = GalDBHelper.getInstance(mContext).existURL(url);
			}
			else
			{
				cached = false;
			}
			
			if(cached)
			{
				// 获取缓存数据
				String cacheData = loadHttpData(url);
				// loadHttpData returns "" for a missing row or null data, so a row with no body
				// counts as no cache.
				if(cacheData == null || cacheData.length() == 0)
				{
					cached = false;
				}
			}
			
			// Final copy so the anonymous handlers below can read it.
			final boolean hasCache = cached;
			
			if(param.isHttpCache())
			{
				// This variant passes true and also overrides the header-aware onSuccess and
				// onHttpCache; it is the only JSON path that writes responses to the database.
				mHttpClient.get(mContext, url, true, new AsyncTextResponseHandler(){
						
					public void onStart() 
					{
						handler.onRequestStart();

						// The cached body is decoded and delivered before any network result, so a
						// handler can get a cache callback and then a fresh success for the same
						// request.
						if(hasCache)
						{
							String cacheData = loadHttpData(url);
							decodeJsonDataFromCache(param, cacheData, handler);
						}

						// Outgoing traffic is reported as 0 because a GET here sends no body.
						handler.onTrafficOut(0);
					}
					
					public void onSuccess(int statusCode, Header[] headers, String result)
					{
						//save data
						saveHttpData(url, headers, result);
						
						// json to json data
						decodeJsonData(param, result, handler);

						// Counts the bytes of the body in the platform default charset, not the
						// size received on the wire; a null body counts as 0.
						handler.onTrafficIn(result == null ? 0 : result.getBytes().length);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					// With a cached copy already shown, a failed refresh is not reported, so the
					// handler still gets onRequestFinish but no failure.
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						// 如果前面有缓存，就不处理失败
						if(!hasCache)
						{
							handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
						}
					}

					// Delivers the stored body, not the result argument; it is skipped when
					// onStart already delivered the cache, so the cache is never shown twice.
					public void onHttpCache(int statusCode, Header[] headers, String result)
					{
						// 如果前面没有处理过缓存
						if(!hasCache)
						{
							String cacheData = loadHttpData(url);
							decodeJsonDataFromCache(param, cacheData, handler);
						}
					}

				});
			}
			else
			{
				// Without the HTTP-cache flag, responses are read from the DB cache but never
				// saved, and no traffic is reported.
				mHttpClient.get(mContext, url, new AsyncTextResponseHandler(){
					
					public void onStart() 
					{
						handler.onRequestStart();

						if(hasCache)
						{
							String cacheData = loadHttpData(url);
							decodeJsonDataFromCache(param, cacheData, handler);
						}
					}
					
					public void onSuccess(String result) 
					{
						// json to json data
						decodeJsonData(param, result, handler);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						// 如果前面有缓存，就不处理失败
						if(!hasCache)
						{
							handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
						}
					}
				});
			}
		}
		else if(param.isPostMethod())
		{
			try 
			{
				if(param.getRequestParams() != null)
				{
					// POST parameters are form-encoded into the body in the model's charset; with
					// no parameters the entity stays null. An encoding error lands in the catch
					// below, which only prints it and fires no callback.
					entity = new UrlEncodedFormEntity(param.getRequestParams().toURLParamPairs(), param.getCharSet());
				}
				
				// POST results are neither read from nor written to the cache.
				mHttpClient.post(mContext, strUrl.toString(), entity, null, new AsyncTextResponseHandler(){
					
					public void onStart() 
					{
						handler.onRequestStart();
					}
					
					public void onSuccess(String result) 
					{
						// json to json data
						decodeJsonData(param, result, handler);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
					}
				});
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Follows the same GET, cache and POST steps as requestJsonData, but passes the raw response
	 * string to the handler without parsing.
	 */
	public void requestTextData(final HttpModel param, final HttpTextResponseHandler handler)
	{
		UrlEncodedFormEntity entity = null;
		final StringBuffer strUrl = new StringBuffer();
		strUrl.append(param.getSourceUrl());
		
		if(param.isGetMethod())
		{
			if(param.getRequestParams() != null)
			{
				strUrl.append(param.getRequestParams().toURLParamString());
			}
			
			final String url = strUrl.toString();

			boolean cached;
			
			// 判断是否有缓存
			if(param.isDBCache())
			{
				cached = GalDBHelper.getInstance(mContext).existURL(url);
			}
			else
			{
				cached = false;
			}
			
			if(cached)
			{
				// 获取缓存数据
				String cacheData = loadHttpData(url);
				if(cacheData == null || cacheData.length() == 0)
				{
					cached = false;
				}
			}
			
			final boolean hasCache = cached;
			
			if(param.isHttpCache())
			{
				mHttpClient.get(mContext, url, true, new AsyncTextResponseHandler(){
					
					public void onStart() 
					{
						handler.onRequestStart();

						if(hasCache)
						{
							String cacheData = loadHttpData(url);
							handler.onRequestSuccessFromCache(param, cacheData);
						}
						
						handler.onTrafficOut(0);
					}
					
					public void onSuccess(int statusCode, Header[] headers, String result) 
					{
						//save data
						saveHttpData(url, headers, result);
						
						handler.onRequestSuccess(param, result);
						
						handler.onTrafficIn(result == null ? 0 : result.getBytes().length);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						// 如果前面有缓存，就不处理失败
						if(!hasCache)
						{
							handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
						}
					}

					public void onHttpCache(int statusCode, Header[] headers, String result)
					{
						// 如果前面没有处理过缓存
						if(!hasCache)
						{
							String cacheData = loadHttpData(url);
							handler.onRequestSuccessFromCache(param, cacheData);
						}
					}
				});
			}
			else
			{
				mHttpClient.get(mContext, url, new AsyncTextResponseHandler(){
					
					public void onStart() 
					{
						handler.onRequestStart();

						if(hasCache)
						{
							String cacheData = loadHttpData(url);
							handler.onRequestSuccessFromCache(param, cacheData);
						}
					}
					
					public void onSuccess(String result) 
					{
						handler.onRequestSuccess(param, result);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						// 如果前面有缓存，就不处理失败
						if(!hasCache)
						{
							handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
						}
					}
				});
			}
		}
		else if(param.isPostMethod())
		{
			try 
			{
				if(param.getRequestParams() != null)
				{
					entity = new UrlEncodedFormEntity(param.getRequestParams().toURLParamPairs(), param.getCharSet());
				}
				
				mHttpClient.post(mContext, strUrl.toString(), entity, null, new AsyncTextResponseHandler(){
					
					public void onStart() 
					{
						handler.onRequestStart();
					}
					
					public void onSuccess(String result) 
					{
						handler.onRequestSuccess(param, result);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
					}
				});
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts the package's entity as application/octet-stream, and the response handler accepts
	 * only that content type. A success decodes the bytes into the same package object; a null
	 * body or a failed decode goes to onDecodeFailure with the package's head.
	 */
	public void requestBinaryData(String url, final DataPackageImpl pkg, final HttpDataResponseHandler handler)
	{
		final HttpEntity entry = pkg.getEntity();
		
		mHttpClient.post(mContext, url, entry, "application/octet-stream",
				new AsyncBinaryResponseHandler(new String[]{"application/octet-stream"}){

					public void onStart() 
					{
						handler.onRequestStart();
						
						// The entity's own length is reported; HttpEntity gives a negative value
						// when the length is unknown.
						handler.onTrafficOut(entry.getContentLength());
					}
					
					public void onSuccess(byte[] binaryData) 
					{
						if(binaryData != null && pkg.decodeData(binaryData))
						{
							handler.onRequestSuccess(pkg);
						}
						else
						{
							// The request type is cast to int so it is printed as a number.
							handler.onDecodeFailure("解包失败 包号:" + (int) pkg.getRequestType(), pkg.getDataHead());
						}
						
						handler.onTrafficIn(binaryData == null ? 0 : binaryData.length);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
					}
		});
		
	}

	/**
	 * The given headers are sent with the request, and each header's value, whatever its name,
	 * becomes an accepted response content type. For example, one header with value
	 * "application/x-data" makes that the only accepted type. An empty list falls back to
	 * application/octet-stream.
	 */
	public void requestBinaryDataWithHeaders(String url, final DataPackageImpl pkg, final HttpDataResponseHandler handler,List<Header> headers)
	{
		final HttpEntity entry = pkg.getEntity();
		String [] contentTypes=new String[]{"application/octet-stream"};
		if(headers.size()>0){
			contentTypes=new String[headers.size()];
			for(int i=0;i<headers.size();i++){
				contentTypes[i]=headers.get(i).getValue();
			}
		}

		// Unlike requestBinaryData, no request content type is passed here; the entity and headers
		// decide what is sent.
		mHttpClient.post(mContext, url, entry,
				new AsyncBinaryResponseHandler(contentTypes){
				
					public void onStart() 
					{
						handler.onRequestStart();
						
						handler.onTrafficOut(entry.getContentLength());
					}
					
					public void onSuccess(byte[] binaryData) 
					{
						if(binaryData != null && pkg.decodeData(binaryData))
						{
							handler.onRequestSuccess(pkg);
						}
						else
						{
							handler.onDecodeFailure("解包失败 包号:" + (int) pkg.getRequestType(), pkg.getDataHead());
						}
						
						handler.onTrafficIn(binaryData == null ? 0 : binaryData.length);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
					}
		},headers);
		
	}

	/**
	 * Fetches image bytes by GET or POST with no database cache and hands them to the handler
	 * unchanged.
	 */
	public void requestImageData(final HttpModel param, final HttpImageResponseHandler handler)
	{
		UrlEncodedFormEntity entity = null;
		final StringBuffer strUrl = new StringBuffer();
		strUrl.append(param.getSourceUrl());
		
		if(param.isGetMethod())
		{
			if(param.getRequestParams() != null)
			{
				strUrl.append(param.getRequestParams().toURLParamString());
			}
			// Responses with any other content type are passed to the response handler as not
			// allowed and do not reach onSuccess.
			String [] contentTypes=new String[]{"application/octet-stream","text/html","image/jpeg",
					"image/png","image/bmp","image/jpg"};

			mHttpClient.get(mContext, strUrl.toString(), new AsyncBinaryResponseHandler(contentTypes){
								
				public void onStart()
				{
					handler.onRequestStart();
					
					handler.onTrafficOut(0);
				}
				
				public void onSuccess(byte[] imageData) 
				{
					handler.onRequestSuccess(param, imageData);
					
					handler.onTrafficIn(imageData == null ? 0 : imageData.length);
				}
				
				public void onFinish() 
				{
					handler.onRequestFinish();
				}
				
				public void onFailure(int statusCode, Throwable e, String result) 
				{
					handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
				}
			});
		}
		else if(param.isPostMethod())
		{
			try 
			{
				if(param.getRequestParams() != null)
				{
					entity = new UrlEncodedFormEntity(param.getRequestParams().toURLParamPairs(), param.getCharSet());
				}
				String [] contentTypes=new String[]{"application/octet-stream","text/html","image/jpeg",
						"image/png","image/bmp","image/jpg"};
				// The POST path reports no traffic in either direction.
				mHttpClient.post(mContext, strUrl.toString(), entity,
						null, new AsyncBinaryResponseHandler(contentTypes){
					
					public void onStart() 
					{
						handler.onRequestStart();
					}
					
					public void onSuccess(byte[] imageData) 
					{
						handler.onRequestSuccess(param, imageData);
					}
					
					public void onFinish() 
					{
						handler.onRequestFinish();
					}
					
					public void onFailure(int statusCode, Throwable e, String result) 
					{
						handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
					}
				});
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the model's parameters without a Context; outgoing traffic is always reported as 0,
	 * whatever the size of the upload.
	 */
	public void requestUpload(UploadModel model, final HttpUploadResponseHandler handler)
	{
		mHttpClient.post(model.getSourceUrl(), model.getRequestParams(), new AsyncTextResponseHandler(){
			
			public void onSuccess(String result)
			{
				handler.onRequestSuccess(result);
				
				handler.onTrafficIn(result == null ? 0 : result.getBytes().length);
			}
			
			public void onStart() 
			{
				handler.onRequestStart();
				
				handler.onTrafficOut(0);
			}
			
			public void onFinish() 
			{
				handler.onRequestFinish();
			}
			
			public void onFailure(int statusCode, Throwable e, String result) 
			{
				handler.onRequestFailure(statusCode, getFailureMessage(e.getMessage(), result));
			}
		});
	}
	
	/**
	 * Stores a response body with its validators under its URL, updating the row if one exists and
	 * inserting one otherwise.
	 */
	private void saveHttpData(String url, Header[] headers, String data)
	{
		// 为空不进行存储
		if(data == null || data.length() == 0)
		{
			// Empty bodies are never stored, so an existing row keeps its previous data.
			return;
		}
		
		String sLastModified = "";
		String sEtag = "";
		if(headers != null)
		{
			for(int iIndex=0; iIndex<headers.length; iIndex++)
			{
				Header header = headers[iIndex];
				if(header == null)
				{
					continue;
				}
				
				// Header names are matched ignoring case; when a header repeats, the last one
				// wins, and a missing header is stored as "".
				if("Last-Modified".equalsIgnoreCase(header.getName()))
				{
					sLastModified = header.getValue();
				}
				else if("ETag".equalsIgnoreCase(header.getName()))
				{
					sEtag = header.getValue();
				}
			}
		}
		
		// Reuses the existing row's model when there is one, so only the validators and data
		// change.
		URLModel urlModel = GalDBHelper.getInstance(mContext).getURL(url);
		if(urlModel == null)
		{
			urlModel = new URLModel();
			urlModel.setUrl(url);
		}
		urlModel.setLastModified(sLastModified);
		urlModel.setETag(sEtag);
		urlModel.setData(data);
		
		if(GalDBHelper.getInstance(mContext).existURL(urlModel.getUrl()))
		{
			GalDBHelper.getInstance(mContext).updateURL(urlModel);
		}
		else
		{
			/**insert**/
			GalDBHelper.getInstance(mContext).insertURL(urlModel);
		}
	}
	
	private String loadHttpData(String url)
	{
		// Never returns null: a missing row or null data both give "".
		URLModel urlModel = GalDBHelper.getInstance(mContext).getURL(url);
		String sData = null;
		if(urlModel != null)
		{
			sData = urlModel.getData();
		}
		
		return sData == null ? "" : sData;
	}
	
	public DefaultHttpClient getDefaultHttpClient()
	{
		// Exposes the Apache client inside the wrapper, so settings changed on it affect every
		// request of this instance.
		return mHttpClient.httpClient;
	}
	
	public AsyncHttpClient getHttpClientProxy()
	{
		return mHttpClient;
	}
	
	/**
	 * Returns the HTTP response text when there is one; otherwise it returns a fixed message
	 * asking the user to check the network connection.
	 */
	protected String getFailureMessage(String sFailMessage, String sHttpMessage)
	{
		return sHttpMessage == null ? "您的网络好像不畅通，请检查网络是否正常连接或尝试其它连接方式" : sHttpMessage;
	}

	public void setSupportGZipEncoding(boolean enable)
	{
		// The null check keeps this from throwing when client creation failed during construction.
		if(mHttpClient != null)
		{
			mHttpClient.setSupportGZipEncoding(enable);
		}
	}
}
