/*
 * Builds an RSA public key from its modulus and exponent given as text, through the platform
 * KeyFactory.
 */
package com.gallenia.libs.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA公钥工具类
 */
public class Rsa {

	/**
	 * 由模数和公钥指数生成RSA公钥
	 * 
	 * @param modulus 模数
	 * @param publicExponent 公钥指数
	 * @param isHex true表示两者为十六进制字符串，false表示十进制字符串
	 * @return 公钥
	 */
	public PublicKey getPublicKey(String modulus, String publicExponent, boolean isHex) throws Exception {
		int radix = isHex ? 16 : 10;
		// trim only drops surrounding whitespace; any other character that is not a digit in the
		// chosen radix makes BigInteger throw NumberFormatException, so "0x10" fails in hex mode.
		BigInteger m = new BigInteger(modulus.trim(), radix);
		BigInteger e = new BigInteger(publicExponent.trim(), radix);
		// The key has no private part, so it serves only to encrypt or verify.
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(m, e));
	}
}
