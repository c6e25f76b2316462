package com.gallenia.libs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallenia.libs.network.pkg.ExDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The ciphers as the app calls them, read back with the JDK's own ciphers.
 */
public class CipherRulesTest {

	private static byte[] fromHex(String hex) {
		byte[] raw = new BigInteger("10" + hex, 16).toByteArray();
		byte[] out = new byte[hex.length() / 2];
		System.arraycopy(raw, raw.length - out.length, out, 0, out.length);
		return out;
	}

	@Test
	public void desStringOnTheWireDecryptsWithTheNumericKey() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ExDataOutputStream dos = new ExDataOutputStream(bytes);
		dos.writeDESString("密码123", 20150101);
		dos.writeDESString("", 7);

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		char[] chars = new char[dis.readShort()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = dis.readChar();
		}
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("20150101".getBytes(StandardCharsets.UTF_8), "DES"));
		assertEquals("密码123", new String(des.doFinal(fromHex(new String(chars))), StandardCharsets.UTF_8));
		// an empty string goes out as it is, with no cipher block
		assertEquals(0, dis.readShort());
	}

	@Test
	public void activityParameterIsUpperHexOfTheAesCipherText() throws Exception {
		String plain = "ChannelFlag=APP&Account=10086&timestamp=1418515200000";
		byte[] key = "AES_KEY_16_BYTES".getBytes();
		String hex = AES.toHex(cn.ixrira.utils.AES.encrypt(plain.getBytes(), key));

		assertTrue(hex, hex.matches("([0-9A-F]{32})+"));
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		assertEquals(plain, new String(aes.doFinal(fromHex(hex))));
		assertEquals("00FF7F80", AES.toHex(new byte[] { 0, -1, 127, -128 }));
	}
}
