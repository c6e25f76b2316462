/*
 * Checks the cipher round trip of a JSON trade package. EchoPackage writes one field into the
 * request body, getEntity gives the bytes sent, and decodeData reads those same bytes back as if
 * they were the answer. The answer code is written into the sub head at construction. Each test
 * therefore chooses whether the read-back counts as success, counts as failure with a message, or
 * is rejected after one flipped byte.
 */
package cn.ixrira.data.pkg.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A trade package as it goes on the wire: TradePackageImpl ciphers the sub head and the JSON body
 * with Des3Code, and TradeHead deciphers and checks them when the package reads its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TradePackageCipherTest {

	/**
	 * A JSON trade call that keeps the JSON it reads back; what it writes stands for the server's
	 * answer (one field, under the answer code given).
	 */
	private static class EchoPackage extends TradePackageImpl {
		/**
		 * Key and value of the single JSON field that the package writes.
		 */
		final String key, value;
		/**
		 * Stays null unless decodeData passes the body to readRecJsonData; the failure and
		 * changed-head tests rely on this.
		 */
		String read;

		EchoPackage(int code, String key, String value) {
			// The code set in the sub head here goes out in the ciphered head and comes back from
			// getResponseCode after decodeData.
			super(new TradeHead((short) 2001));
			((TradeHead) mFrameHead).mSubHead.mCode = code;
			this.key = key;
			this.value = value;
		}

		@Override
		public void writeReqJsonData(JSONObject jsObj) {
			try {
				jsObj.put(key, value);
			} catch (JSONException e) {
				// Rethrown unchecked because this override declares no JSONException.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean readRecJsonData(String jsonString) {
			read = jsonString;
			return true;
		}
	}

	private static byte[] wire(EchoPackage pkg) throws IOException {
		// The full wire bytes as the HTTP entity carries them: the common head, then the ciphered
		// sub head, then the ciphered body.
		return EntityUtils.toByteArray(pkg.getEntity());
	}

	@Test
	public void cipheredHeadAndBodyAreReadBack() throws IOException {
		EchoPackage pkg = new EchoPackage(TradeHead.HTTradeResponseOK, "stock_code", "600000");
		byte[] bytes = wire(pkg);
		String plain = "{\"stock_code\":\"600000\"}";
		// the body is ciphered in 24-byte blocks: no plain JSON on the wire
		assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("600000"));
		// The plain body {"stock_code":"600000"} is 23 bytes, so it fills one 24-byte block and
		// the body adds exactly 24 to the head length.
		assertEquals(pkg.getDataHead().getHeadLength() + 24, bytes.length);

		assertTrue(pkg.decodeData(bytes));
		assertEquals(plain, pkg.read);
		assertEquals(TradeHead.HTTradeResponseOK, pkg.getResponseCode());
	}

	@Test
	public void failedAnswerGivesItsMessage() throws IOException {
		// Any code other than HTTradeResponseOK counts as a failed answer, and the body's msg
		// field becomes the message.
		EchoPackage pkg = new EchoPackage(-1, "msg", "密码错误");
		assertTrue(pkg.decodeData(wire(pkg)));
		// A failed answer's body goes to getResponseMsg and never reaches readRecJsonData.
		assertEquals(null, pkg.read);
		assertEquals(-1, pkg.getResponseCode());
		assertEquals("密码错误", pkg.getResponseMsg());
	}

	@Test
	public void changedHeadIsNotTakenAsTheAnswer() throws IOException {
		EchoPackage pkg = new EchoPackage(TradeHead.HTTradeResponseOK, "stock_code", "600000");
		byte[] bytes = wire(pkg);
		// a byte of the ciphered sub head's block that holds the serial number (the sub head
		// starts after the 14-byte common head)
		bytes[14 + 24] ^= 0x01;
		// decodeData returns false and leaves read null, so a head that fails its check is not
		// passed on as the answer.
		assertFalse(pkg.decodeData(bytes));
		assertEquals(null, pkg.read);
	}
}
