/*
 * Writes a TradeCommHead with a package length and an extension flag and checks that its size
 * equals getHeadLength. It then reads the bytes into a new head and checks the values and the head
 * mark. Overwriting the first byte makes isHTCommHead return false, so that byte is part of the
 * mark it checks.
 */
package cn.ixrira.data.pkg.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TradeCommHeadTest {

	@Test
	public void headWrittenIsReadBackAndRecognised() {
		TradeCommHead head = new TradeCommHead((short) 0);
		head.mPkgLen = 1234;
		head.mExtFlag = 7;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		head.write(new DataOutputStream(bos));
		byte[] bytes = bos.toByteArray();
		assertEquals(head.getHeadLength(), bytes.length);

		TradeCommHead read = new TradeCommHead((short) 0);
		read.read(bytes, 0, bytes.length);
		assertTrue(read.isHTCommHead());
		assertEquals(1234, read.mPkgLen);
		assertEquals(7, read.mExtFlag);

		bytes[0] = 'X';
		TradeCommHead other = new TradeCommHead((short) 0);
		other.read(bytes, 0, bytes.length);
		assertFalse(other.isHTCommHead());
	}
}
