package com.gallenia.libs.http;

import com.loopj.android.http.BinaryHttpResponseHandler;

/**
 * 二进制响应处理器（android-async-http的BinaryHttpResponseHandler）：
 * 响应的Content-Type不在允许列表中时按失败处理。
 */
public class c extends BinaryHttpResponseHandler {

	public c(String[] allowedContentTypes) {
		super(allowedContentTypes);
	}
}
