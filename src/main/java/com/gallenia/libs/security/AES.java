/*
 * Helpers for AES encryption of byte arrays and for uppercase hex output, which DES_PLUS also
 * uses.
 */
package com.gallenia.libs.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类（AES/ECB/PKCS5Padding，密钥为16、24或32字节）
 */
public class AES {

	/**
	 * AES加密，密钥长度不对等失败时抛出非受检异常（调用处不处理受检异常）
	 * 
	 * @param data 明文
	 * @param key 密钥
	 * @return 密文
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			// PKCS5 padding fills up to the 16-byte block, so a 20-byte input gives 32 bytes and a
			// 16-byte input also gives 32.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 字节数组转为大写十六进制字符串
	 * 
	 * @param buf 字节数组
	 * @return 十六进制字符串，每字节两位
	 */
	public static String toHex(byte[] buf) {
		if (buf == null) {
			return "";
		}
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			// The shift sign-extends negative bytes, so the mask is needed: for 0xAF (-81) the
			// high nibble is 0x0A and the low 0x0F, giving "AF".
			result.append(HEX.charAt((buf[i] >> 4) & 0x0f)).append(HEX.charAt(buf[i] & 0x0f));
		}
		return result.toString();
	}

	private final static String HEX = "0123456789ABCDEF";
}
