/*
 * Applies Triple-DES in ECB mode without padding to a byte range in place, and copies out the
 * fixed key that packet heads use.
 */
package cn.ixrira.data.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (DESede, ECB, no padding) over a buffer in place, with a 24-byte key. Only whole
 * 8-byte blocks are ciphered: the callers pad their buffers to multiples of 24.
 */
public class Des3Code {

	/** Seed of the head key in RandKey's key table. */
	private static final long HEAD_KEY_SEED = 0;

	/**
	 * Encrypts len bytes of buf from start, in place.
	 */
	public static void NewBufferZyjm(byte[] buf, int start, int len, byte[] key) {
		crypt(Cipher.ENCRYPT_MODE, buf, start, len, key);
	}

	/**
	 * Decrypts len bytes of buf from start, in place.
	 */
	public static void NewBufferDzyjm(byte[] buf, int start, int len, byte[] key) {
		crypt(Cipher.DECRYPT_MODE, buf, start, len, key);
	}

	/**
	 * Fills key with the key that packet heads are ciphered with.
	 */
	public static void GetHeadEncryptKey(byte[] key) {
		byte[] headKey = new RandKey().getKey(HEAD_KEY_SEED);
		// Copies as much as both arrays allow, so a shorter key array gets only the first part.
		System.arraycopy(headKey, 0, key, 0, Math.min(key.length, headKey.length));
	}

	private static void crypt(int mode, byte[] buf, int start, int len, byte[] key) {
		// Rounds the range down to whole 8-byte blocks and also stops at the end of buf: len 30
		// from start 0 in a 100-byte buffer ciphers 24 bytes and leaves the last 6 as they were.
		int blocks = Math.min(len, buf.length - start) / 8 * 8;
		// Nothing is done when fewer than 8 bytes remain, or when start lies past the end of buf.
		if (blocks <= 0) {
			return;
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			// key must hold at least 24 bytes; any key or cipher error comes back as an
			// IllegalStateException.
			cipher.init(mode, new SecretKeySpec(key, 0, 24, "DESede"));
			cipher.doFinal(buf, start, blocks, buf, start);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
