package com.gallenia.libs.http;

import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

/**
 * 二进制响应处理器：在android-async-http的BinaryHttpResponseHandler之上提供
 * onSuccess(byte[])、onFailure(int, Throwable, String)两种回调形式。
 * 响应的Content-Type不在允许列表中时按失败处理。
 */
public class c extends BinaryHttpResponseHandler {

	public c(String[] allowedContentTypes) {
		super(allowedContentTypes);
	}

	public void onSuccess(byte[] binaryData) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		onSuccess(binaryData);
	}

	public void onFailure(int statusCode, Throwable error, String content) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		onFailure(statusCode, error, binaryData == null ? null : new String(binaryData));
	}
}
