package com.gallenia.libs.http;

import com.loopj.android.http.RequestParams;

/**
 * 请求参数（文本、文件和流），即android-async-http的RequestParams
 */
public class f extends RequestParams {
	private static final long serialVersionUID = 1L;
}
