package com.gallenia.libs.http;

/**
 * 缓存的URL记录：地址、Last-Modified、ETag和响应数据
 */
public class d {
	private String mUrl = null;
	private String mLastModified = "";
	private String mETag = "";
	private String mData = null;

	/** 地址 */
	public String a() {
		return mUrl;
	}

	public void a(String url) {
		mUrl = url;
	}

	/** Last-Modified */
	public String b() {
		return mLastModified;
	}

	public void b(String lastModified) {
		mLastModified = lastModified;
	}

	/** ETag */
	public String c() {
		return mETag;
	}

	public void c(String eTag) {
		mETag = eTag;
	}

	/** 响应数据 */
	public String d() {
		return mData;
	}

	public void d(String data) {
		mData = data;
	}
}
