/*
 * Reads back with the JDK's own ciphers what the app enciphers: the DES text that
 * ExDataOutputStream.writeDESString puts on the wire, and the p parameter that
 * FunctionFactory.getPageIntent adds to the activity link of page "30007". A successful decryption
 * pins down the mode, the padding and the key at once. fromHex turns the hex of both back into
 * bytes.
 */
package com.gallenia.libs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.FunctionFactory;

import com.gallenia.libs.network.pkg.ExDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ciphers as the app calls them, read back with the JDK's own ciphers.
 */
@RunWith(RobolectricTestRunner.class)
public class CipherRulesTest {

	/**
	 * The "10" prefix keeps leading zero bytes that BigInteger would drop: "00FF" parses as
	 * 0x1000FF, whose bytes {0x10, 0x00, 0xFF} end in the wanted {0x00, 0xFF}. It needs an even
	 * number of digits, and empty hex gives an empty array.
	 */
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
		// Written right after the first string, so the last readShort also proves that the first
		// entry ended exactly where its count said.
		dos.writeDESString("", 7);

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// A count of chars, then the hex digits as two-byte chars: "密码123" is 9 UTF-8 bytes,
		// padded to 16, so 32 chars follow.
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
	public void activityLinkCarriesTheAccountAesCipheredInUpperHex() throws Exception {
		DataModule.S_ACTIVITY_URL = "http://127.0.0.1/act?htauth=account";
		DataModule.getInstance().getOptionalInfo().setAccount("10086");
		String url;
		try {
			url = FunctionFactory.getInstance().getPageIntent(RuntimeEnvironment.getApplication(), null, "30007",
					new Bundle()).getArguments().getString("key_url");
		} finally {
			// Both statics are reset in finally, so a failing call leaves no link or account
			// behind for later tests.
			DataModule.S_ACTIVITY_URL = "";
			DataModule.getInstance().getOptionalInfo().setAccount("");
		}

		Matcher m = Pattern.compile("^http://127\\.0\\.0\\.1/act\\?htauth=account&p=([0-9A-F]+)&fromFlag=htApp$").matcher(url);
		assertTrue(url, m.matches());
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
		String plain = new String(aes.doFinal(fromHex(m.group(1))));
		assertTrue(plain, plain.matches("ChannelFlag=APP&Account=10086&timestamp=\\d+"));
		// Every byte gives two digits, and negative bytes are taken as unsigned: -1 becomes FF and
		// -128 becomes 80.
		assertEquals("00FF7F80", AES.toHex(new byte[] { 0, -1, 127, -128 }));
	}
}
