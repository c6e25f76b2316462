/*
 * Plain holder for one cache row, filled by GalDBHelper.getURL and read by AsyncHttpClient.get for
 * conditional headers.
 */
package com.gallenia.libs.http;

/**
 * 缓存的URL记录：地址、Last-Modified、ETag和响应数据
 */
public class URLModel {
	private String mUrl = null;
	/**
	 * These start empty rather than null, so a new model adds no conditional headers; the URL and
	 * the data start as null.
	 */
	private String mLastModified = "";
	private String mETag = "";
	private String mData = null;

	/** 地址 */
	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/** Last-Modified */
	public String getLastModified() {
		return mLastModified;
	}

	public void setLastModified(String lastModified) {
		mLastModified = lastModified;
	}

	/** ETag */
	public String getETag() {
		return mETag;
	}

	public void setETag(String eTag) {
		mETag = eTag;
	}

	/** 响应数据 */
	public String getData() {
		return mData;
	}

	public void setData(String data) {
		mData = data;
	}
}
