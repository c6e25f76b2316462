/*
 * Encrypts a UTF-8 string with DES and returns the ciphertext as uppercase hex through AES.toHex.
 */
package com.gallenia.libs.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密工具类（DES/ECB/PKCS5Padding）
 */
public class DES_PLUS {

	/**
	 * 将字符串DES加密，结果为大写十六进制字符串
	 * 
	 * @param source 明文（UTF-8）
	 * @param key 密钥文本，取其UTF-8字节的前8位，不足8位以0补齐
	 * @return 密文的十六进制字符串
	 */
	public static String Str2Des(String source, String key) throws Exception {
		byte[] keyBytes = new byte[8];
		byte[] raw = key.getBytes("UTF-8");
		// A key whose UTF-8 form is 10 bytes uses only its first 8.
		System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, keyBytes.length));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
		// Example: the 11-byte text "hello world" pads to 16 bytes and comes back as 32 hex
		// characters.
		return AES.toHex(cipher.doFinal(source.getBytes("UTF-8")));
	}
}
