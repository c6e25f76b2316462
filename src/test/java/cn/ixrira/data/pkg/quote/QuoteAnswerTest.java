/*
 * Builds quote reply frames byte by byte and feeds them to KLinePackage and DynamicPackage, and
 * also round-trips values through StructRequest and StructResponse. The packed K-line is written
 * as a bit string in which each number is a short tag followed by a field, offset so that it fits
 * unsigned. The expanded bars must equal the plain values, and a stream that is cut short must
 * yield no data. No Robolectric runner is used, so all of it runs as plain Java.
 */
package cn.ixrira.data.pkg.quote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.zip.StructRequest;
import cn.ixrira.data.zip.StructResponse;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Quote answers as the packages read them: the frame split by QuotePackageImpl, the body read by
 * StructResponse in StructRequest's layout, and packed K-lines expanded by CSimpleBitStream.
 */
public class QuoteAnswerTest {

	/** A reply frame: '{', type, flag word, 16-bit length, body, '}'. */
	private static byte[] frame(int type, int flag, byte[] body) {
		// Worked: type 2944 with flag 2 and a 4-byte body gives '{', 0x80, 0x0B, 2, 0, 4, 0, the
		// body, then '}'.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('{');
		out.write(type & 0xFF);
		out.write(type >>> 8);
		out.write(flag);
		out.write(0);
		out.write(body.length & 0xFF);
		out.write(body.length >>> 8);
		out.write(body, 0, body.length);
		out.write('}');
		return out.toByteArray();
	}

	/** Bits written out, most significant first, as "0101..." text with spaces for reading. */
	private static byte[] bits(String text) {
		// Each '1' at index i sets bit 7 - i % 8 of byte i / 8. For example, "101" gives the
		// single byte 0xA0, and the unused low bits stay 0.
		String b = text.replace(" ", "");
		byte[] r = new byte[(b.length() + 7) / 8];
		for (int i = 0; i < b.length(); i++) {
			if (b.charAt(i) == '1') {
				r[i / 8] |= 0x80 >>> (i % 8);
			}
		}
		return r;
	}

	private static String bin(long v, int n) {
		StringBuilder s = new StringBuilder();
		// Takes the low n bits of v, most significant first: bin(5, 4) gives "0101 ".
		for (int i = n - 1; i >= 0; i--) {
			s.append((v >>> i) & 1);
		}
		return s.append(' ').toString();
	}

	/** Two day bars, each number coded against its base (see CSimpleBitStream). */
	private static byte[] packedKLine(boolean whole) {
		// The tags as used here: 111 with 32 bits carries a raw value. 10 with 12 bits, 01 with 6
		// bits and 110 with 20 bits each carry a difference plus half the field's range (2048, 32
		// and 1 << 19). 00 means no difference. First bar: open 1000, high 1000 + 10 = 1010, low
		// 1000 - 5 = 995, close 1000 + 5 = 1005.
		String first = "111 " + bin(20261211, 32) // date: the 32 bits
				+ "10 " + bin(1000 + 2048, 12) // open 1000 against 0
				+ "01 " + bin(10 + 32, 6) + "01 " + bin(-5 + 32, 6) + "01 " + bin(5 + 32, 6) // high, low, close against the open
				+ "110 " + bin(5000 + (1 << 19), 20) + "110 " + bin(500000 + (1 << 19), 20); // volume, amount
		// Second bar, traced: the date plus 3, the open at the last close of 1005, and the high at
		// the open, 1005. The low and the close are both 1005 - 15 = 990. The volume stays at 5000
		// and the amount is 500000 - 100000 = 400000.
		String second = "01 " + bin(3 + 32, 6) // date + 3
				+ "00 00 " // open at the close before, high at the open
				+ "01 " + bin(-15 + 32, 6) + "01 " + bin(-15 + 32, 6) // low, close
				+ "00 110 " + bin(-100000 + (1 << 19), 20); // same volume, amount less 100000
		// Without the second bar, the stream ends after one bar while the head still announces
		// two, which is the case the early-end test uses.
		byte[] packed = bits(first + (whole ? second : ""));
		byte[] head = { 0, 7, 2, 0 }; // tag, KLINECPSHEAD: day bars, two of them
		byte[] body = new byte[head.length + packed.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(packed, 0, body, head.length, packed.length);
		return frame(2944, 2, body);
	}

	@Test
	public void packedKLineIsExpandedToThePlainBars() {
		KLinePackage pkg = new KLinePackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCode("SH600000");
		// the request asks for the packed form with flag 2
		byte[] request = pkg.toByteArray(pkg.createRequests());
		// The request type is the 16-bit little-endian word after '{', and byte 3 holds the flag.
		assertEquals(2944, (request[1] & 0xFF) | (request[2] & 0xFF) << 8);
		assertEquals(2, request[3]);

		pkg.decodeData(packedKLine(true));
		// The expanded body is a tag byte, a short bar count, then seven ints per bar.
		StructResponse in = new StructResponse(pkg.getResponseData(2944));
		assertEquals(0, in.readByte());
		assertEquals(2, in.readShort());
		int[][] bars = new int[2][7];
		for (int[] bar : bars) {
			for (int k = 0; k < 7; k++) {
				bar[k] = in.readInt();
			}
		}
		assertArrayEquals(new int[] { 20261211, 1000, 1010, 995, 1005, 5000, 500000 }, bars[0]);
		assertArrayEquals(new int[] { 20261214, 1005, 1005, 990, 990, 5000, 400000 }, bars[1]);
	}

	@Test
	public void packedKLineThatEndsEarlyGivesNoData() {
		KLinePackage pkg = new KLinePackage(new QuoteFrameHead((short) 0));
		pkg.decodeData(packedKLine(false));
		assertNull(pkg.getResponseData(2944));
	}

	@Test
	public void snapshotIsReadInTheWritersLayout() {
		StructRequest body = new StructRequest();
		body.writeByte(0);
		// The values -1 for the low and 0x40001234 for the amount check that signed ints and large
		// ints pass through unchanged.
		for (int v : new int[] { 705, 700, 712, -1, 123456, 0x40001234, 600, 300, 706 }) {
			body.writeInt(v); // price, open, high, low, volume, amount, inner, last volume, average
		}
		body.writeShort(150);
		body.writeShort(2); // one level a side
		// The asserts take the first of these ints as the sell-1 price and the last as the buy-1
		// volume.
		for (int v : new int[] { 706, 900, 705, 1100 }) {
			body.writeInt(v);
		}
		DynamicPackage pkg = new DynamicPackage(new QuoteFrameHead((short) 0));
		pkg.setGoodsCode("SH600000");
		Goods g = GoodsManager.getInstance().getGoods("SH600000");
		pkg.decodeData(frame(2940, 0, body.getBytes()));

		assertEquals(705, g.mCurrPrice);
		assertEquals(-1, g.mLow);
		assertEquals(0x40001234, g.mAmount);
		assertEquals(706, g.mAvgPrice);
		assertEquals(150, g.mLB);
		assertEquals(706, g.mSell1Price);
		assertEquals(1100, g.mBuy1Volume);
	}

	@Test
	public void stringsAndSignedNumbersComeBackAsWritten() {
		StructRequest out = new StructRequest();
		out.writeString("浦发银行");
		out.writeStrings(new String[] { "a", "" });
		out.writeShort(-2);
		out.writeShort(40000);
		StructResponse in = new StructResponse(out.getBytes());
		assertEquals("浦发银行", in.readString());
		assertArrayEquals(new String[] { "a", "" }, in.readStrings());
		assertEquals(-2, in.readShortWithSign());
		// 40000 does not fit a signed short, so it is masked with 0xFFFF before the comparison,
		// while readShortWithSign returns -2 as written. Past the last field, readByte returns -1.
		assertEquals(40000, in.readShort() & 0xFFFF);
		assertEquals(-1, in.readByte()); // the end
	}
}
