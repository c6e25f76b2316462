package com.gallenia.libs.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * 文本响应处理器（android-async-http的AsyncHttpResponseHandler），
 * 条件请求的304（未修改）交给onHttpCache，而不是onFailure。
 */
public class b extends AsyncHttpResponseHandler {

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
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
