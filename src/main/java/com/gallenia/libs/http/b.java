package com.gallenia.libs.http;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 文本响应处理器：在android-async-http的TextHttpResponseHandler之上提供
 * onSuccess(String)、onFailure(int, Throwable, String)两种回调形式，
 * 并把条件请求的304（未修改）交给onHttpCache。
 */
public class b extends TextHttpResponseHandler {

	public void onSuccess(String content) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String content) {
		onSuccess(content);
	}

	public void onFailure(int statusCode, Throwable error, String content) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
		if (statusCode == 304) {
			onHttpCache(statusCode, headers, content);
		} else {
			onFailure(statusCode, error, content);
		}
	}

	/**
	 * 服务器回答304：本地缓存的数据仍然有效
	 */
	public void onHttpCache(int statusCode, Header[] headers, String content) {
	}
}
