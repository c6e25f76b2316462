/*
 * Text response handler that keeps itself in the shared PENDING set from its first sent message
 * until its finish message is handled, and routes 304 answers to onHttpCache. Subclasses override
 * onHttpCache to reuse their cached data.
 */
package com.gallenia.libs.http;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

/**
 * 文本响应处理器（android-async-http的AsyncHttpResponseHandler），
 * 条件请求的304（未修改）交给onHttpCache，而不是onFailure。
 */
public class AsyncTextResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * android-async-http把回调交给主线程时只弱引用响应处理器：请求线程一结束，处理器在主线程
	 * 处理消息前被回收，开始、成功、失败和结束的回调就都丢了。在途的处理器（AsyncTextResponseHandler和AsyncBinaryResponseHandler）在此强引用，
	 * 直到结束消息处理完。
	 */
	static final Set<AsyncHttpResponseHandler> PENDING = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	@Override
	protected void sendMessage(Message msg) {
		PENDING.add(this);
		super.sendMessage(msg);
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == FINISH_MESSAGE) {
			PENDING.remove(this);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
		// A 304 reaches onFailure because it is not a 2xx status; here it goes to onHttpCache
		// instead, and super.onFailure is not called.
		if (statusCode == 304) {
			onHttpCache(statusCode, headers, content);
		} else {
			super.onFailure(statusCode, headers, error, content);
		}
	}

	/**
	 * 服务器回答304：本地缓存的数据仍然有效
	 */
	public void onHttpCache(int statusCode, Header[] headers, String content) {
	}
}
