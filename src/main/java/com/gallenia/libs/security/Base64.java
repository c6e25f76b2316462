/*
 * A thin wrapper that passes bytes and flags straight to the platform encoder.
 */
package com.gallenia.libs.security;

/**
 * Base64编码，交给平台的android.util.Base64完成
 */
public class Base64 {

	/**
	 * 编码为Base64字符串
	 * 
	 * @param input 数据
	 * @param flags android.util.Base64的标志位（0为默认）
	 * @return Base64字符串
	 */
	public static String encodeToString(byte[] input, int flags) {
		// The flags are handed on unchanged.
		return android.util.Base64.encodeToString(input, flags);
	}
}
