/*
 * Exposes the cached bytes as a String, decoding them once and keeping the result until clear
 * resets it.
 */
package com.gallenia.libs.cache;

import java.io.UnsupportedEncodingException;

public class TextCache extends FileCache {
	private String mText = null;

	/**
	 * 获取缓存的字符串
	 * 
	 * @return
	 */
	public String getText() {
		if (mData == null || mData.length == 0) {
			return null;
		} else {
			if (mText == null) {
				mText = new String(mData);
			}
			return mText;
		}
	}

	/**
	 * 获取缓存的字符串
	 * 
	 * @param encode 字符串编码
	 * @return
	 */
	public String getText(String encode) {
		if (mData == null || mData.length == 0) {
			return null;
		} else {
			try {
				// Only the first decode is kept, so an earlier getText() result comes back
				// whatever encode is given. An unsupported encoding falls back to getText().
				if (mText == null) {
					mText = new String(mData, encode);
				}
				return mText;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return getText();
			}
		}
	}

	@Override
	public void clear() {
		super.clear();
		mText = null;
	}

}
