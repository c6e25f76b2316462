/*
 * Turns a string into its MD5 hash text: the platform MessageDigest hashes the bytes, and the loop
 * then builds the hex string.
 */
package com.gallenia.libs.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要工具类
 */
public class Md5 {

	/**
	 * 计算字符串（UTF-8）的MD5摘要
	 * 
	 * @param source 原字符串
	 * @return 32位小写十六进制摘要
	 */
	public static String get(String source) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(source.getBytes(StandardCharsets.UTF_8));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Each byte is split into its high and low four bits, and each half becomes one hex
			// digit, so leading zeros are kept: byte 0x0a gives "0a".
			sb.append(Integer.toHexString((digest[i] >> 4) & 0x0f)).append(Integer.toHexString(digest[i] & 0x0f));
		}
		return sb.toString();
	}
}
