/*
 * Extends the library client with a GET that turns a cached URL record into conditional headers, a
 * POST that takes a header list, and an optional identity Accept-Encoding. Every request ends in
 * sendRequest, which adds that header and gives each request its own HTTP context layered over the
 * shared one. Cache records are read from GalDBHelper; writing them back is left to the caller.
 */
package com.gallenia.libs.http;

import android.content.Context;

import com.gallenia.libs.db.GalDBHelper;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 异步HTTP客户端：请求由android-async-http完成，这里补上
 * 带HTTP缓存校验的GET、带附加头的POST和gzip开关。
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	/** 底层的Apache HTTP客户端 */
	public DefaultHttpClient httpClient;

	private boolean mSupportGZip = true;

	public AsyncHttpClient() {
		super();
		// Kept as a field so the route planner and callers can reach the Apache client directly.
		httpClient = (DefaultHttpClient) getHttpClient();
		// 系统设置了HTTP代理（http.proxyHost/http.proxyPort）时经代理请求，本机地址直连
		httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
	}

	/**
	 * GET请求。httpCache为true时带上本地缓存记录的Last-Modified和ETag（If-Modified-Since、
	 * If-None-Match），服务器以304回答时由AsyncTextResponseHandler.onHttpCache处理。
	 */
	public RequestHandle get(Context context, String url, boolean httpCache, ResponseHandlerInterface responseHandler) {
		List<Header> headers = new ArrayList<Header>();
		if (httpCache) {
			URLModel urlModel = GalDBHelper.getInstance(context).getURL(url);
			if (urlModel != null) {
				// Empty values are skipped as well as null, so a record with neither value sends a
				// plain GET; URLModel starts both fields empty.
				if (urlModel.getLastModified() != null && urlModel.getLastModified().length() > 0) {
					headers.add(new BasicHeader("If-Modified-Since", urlModel.getLastModified()));
				}
				if (urlModel.getETag() != null && urlModel.getETag().length() > 0) {
					headers.add(new BasicHeader("If-None-Match", urlModel.getETag()));
				}
			}
		}
		// The null is the request params, so the URL is sent exactly as given.
		return get(context, url, headers.toArray(new Header[headers.size()]), null, responseHandler);
	}

	/**
	 * POST请求，附带给定的请求头
	 */
	public RequestHandle post(Context context, String url, HttpEntity entity, ResponseHandlerInterface responseHandler, List<Header> headers) {
		// The header list must not be null; an empty list sends no extra headers.
		return post(context, url, headers.toArray(new Header[headers.size()]), entity, null, responseHandler);
	}

	/**
	 * 是否请求gzip压缩的响应（默认请求）
	 */
	public void setSupportGZipEncoding(boolean enable) {
		mSupportGZip = enable;
	}

	/**
	 * 不请求gzip时，以identity编码的请求头取代默认的gzip。每个请求用自己的上下文（其上为共用的上下文）：
	 * 请求所用的连接记在上下文里，同时进行的请求共用一个上下文就会读到别的请求的连接。
	 */
	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, ResponseHandlerInterface responseHandler, Context context) {
		// The header is added only when no Accept-Encoding is present, so a header set by the
		// caller takes precedence.
		if (!mSupportGZip && !uriRequest.containsHeader("Accept-Encoding")) {
			uriRequest.addHeader("Accept-Encoding", "identity");
		}
		return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
	}
}
