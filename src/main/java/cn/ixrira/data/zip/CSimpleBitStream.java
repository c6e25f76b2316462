/*
 * Each Expand method reads a plain header with StructResponse, copies it into a StructRequest,
 * then pulls the packed records from a bit cursor over the same array and writes every field out
 * as a full value. Fields are decoded in a fixed order, each against the previous record's field
 * or one already decoded in this record, so the order of decode calls must match the packer
 * exactly. A short or malformed stream throws IllegalArgumentException instead of returning
 * partial output.
 */
package cn.ixrira.data.zip;

import java.util.Vector;

/**
 * Expands the bit-packed minute (2942), K-line (2944) and buy/sell point (2933) replies into the
 * plain layouts that their pages read.
 *
 * Each number in a packed stream is a prefix code from CODES followed by its data bits, most
 * significant bit first, and is taken against a base (the same field of the record before, or a
 * related field): a 'C' code is base + dwCodeData, a 'B' code is base + dwDataBias + data, and
 * original data ('D' or 'M') is the value itself.
 */
public class CSimpleBitStream {

	/**
	 * decode matches entries on code length and code bits together, trying lengths from 1 upward,
	 * so the codes must form a prefix set and this table must agree with whatever packed the data.
	 */
	static final Simplebitstream[] CODES = {
		new Simplebitstream((byte) 0x0, (byte) 2, (byte) 0, (byte) 'C', 0, 0),
		new Simplebitstream((byte) 0x1, (byte) 2, (byte) 6, (byte) 'B', 0, -(1 << 5)),
		new Simplebitstream((byte) 0x2, (byte) 2, (byte) 12, (byte) 'B', 0, -(1 << 11)),
		new Simplebitstream((byte) 0x6, (byte) 3, (byte) 20, (byte) 'B', 0, -(1 << 19)),
		new Simplebitstream((byte) 0x7, (byte) 3, (byte) 32, (byte) 'D', 0, 0),
	};

	private final byte[] mData;
	/**
	 * Absolute bit index into mData, advanced by every read; mBitEnd is the exclusive limit.
	 */
	private int mBitPos;
	private final int mBitEnd;

	private CSimpleBitStream(byte[] data, int offset, int len) {
		mData = data;
		mBitPos = offset * 8;
		// The end is clamped to the array, so passing data.length as len simply means read to the
		// end.
		mBitEnd = Math.min(data.length, offset + len) * 8;
	}

	private int get(int nBits) {
		// Checked before reading, so a failed read leaves the position unchanged.
		if (mBitPos + nBits > mBitEnd) {
			throw new IllegalArgumentException("packed data ends early");
		}
		long v = 0;
		for (int i = 0; i < nBits; i++, mBitPos++) {
			// Most significant bit first: starting at bit 0 of byte 0xB0 (10110000), get(3) gives
			// 101, that is 5. Reading 32 bits into a long and casting keeps a set top bit as a
			// negative int.
			v = (v << 1) | ((mData[mBitPos >> 3] >> (7 - (mBitPos & 7))) & 1);
		}
		return (int) v;
	}

	/**
	 * Reads one coded number taken against base.
	 */
	private int decode(int base) {
		int code = 0;
		// Builds the code one bit at a time and stops at the first entry of that length and value;
		// after 8 bits with no match the data is rejected.
		for (int len = 1; len <= 8; len++) {
			code = (code << 1) | get(1);
			for (Simplebitstream s : CODES) {
				if (s.m_nCodeLen == len && s.m_wCodeBits == code) {
					// Original data ignores base entirely.
					if (s.IsOriginalData()) {
						return get(s.m_nDataLen);
					}
					// No data bits follow, so the value is fixed relative to base.
					if (s.m_nDataLen == 0) {
						return base + s.m_dwCodeData;
					}
					// An entry with bias -4 and 3 data bits reading 6, taken against base 10,
					// yields 10 - 4 + 6 = 12.
					return base + s.m_dwDataBias + get(s.m_nDataLen);
				}
			}
		}
		throw new IllegalArgumentException("unknown code " + code);
	}

	/** The HHMM time interval minutes after time. */
	private static int addMinutes(int time, int interval) {
		// Converts to minutes, adds, converts back: 930 plus 15 is 570 + 15 = 585 minutes, giving
		// 945; 930 minus 1 gives 929. It does not wrap at midnight.
		int m = time / 100 * 60 + time % 100 + interval;
		return m / 60 * 100 + m % 60;
	}

	/**
	 * In: tag, mine and star bytes, the minute index (short), MINCPSHEAD, one MARKETTIME with its
	 * TRADETIME sections for each exchange, then m_nCompressNum bytes holding
	 * m_nUnCompressNum records (time, price, total volume, average price, and one more value when
	 * tag is not 0). Out: tag, mine, star, index, record count, the flag 1, the section count and
	 * each section's open and end time, then every record as ints.
	 */
	public static byte[] ExpandMinData(byte[] data) {
		StructResponse in = new StructResponse(data);
		int tag = in.readByte();
		int mine = in.readByte();
		int star = in.readByte();
		int index = in.readShort();

		MINCPSHEAD head = new MINCPSHEAD();
		head.m_nCompressNum = in.readShort();
		head.m_nUnCompressNum = in.readShort();
		head.m_nExchangeNum = in.readByte();
		head.m_nMinInterval = in.readByte();

		Vector<TRADETIME> sections = new Vector<TRADETIME>();
		for (int i = 0; i < head.m_nExchangeNum; i++) {
			MARKETTIME market = new MARKETTIME();
			market.m_nNum = in.readShort();
			market.m_wMarket = in.readShort();
			for (int j = 0; j < market.m_nNum; j++) {
				market.detime.add(new TRADETIME(in.readShort(), in.readShort()));
			}
			// Sections of all exchanges are joined in arrival order, and only the first one seeds
			// the time of the first record.
			sections.addAll(market.detime);
		}

		StructRequest out = new StructRequest();
		out.writeByte(tag);
		out.writeByte(mine);
		out.writeByte(star);
		out.writeShort(index);
		out.writeShort(head.m_nUnCompressNum);
		out.writeByte(1);
		out.writeShort(sections.size());
		for (TRADETIME t : sections) {
			out.writeShort(t.m_wOpen);
			out.writeShort(t.m_wEnd);
		}

		// Bytes consumed so far equal the total minus what is left, which is where the packed
		// records start; getOthers drains in, which is not read again.
		int offset = data.length - in.getOthers().length;
		// The count was read as a signed short, so it is masked back to 0 to 65535 before use as a
		// byte length.
		CSimpleBitStream bits = new CSimpleBitStream(data, offset, head.m_nCompressNum & 0xFFFF);
		MMINUTE last = new MMINUTE();
		// Starts one interval before the first open time, so the first record's base is that open
		// time: open 930 with interval 1 gives 929, then base 930. With no sections the first base
		// is just the interval.
		last.m_time = sections.isEmpty() ? 0 : addMinutes(sections.get(0).m_wOpen, -head.m_nMinInterval);
		for (int i = 0; i < head.m_nUnCompressNum; i++) {
			MMINUTE m = new MMINUTE();
			// Time is taken against the expected next time, the previous time plus one interval.
			m.m_time = bits.decode(addMinutes(last.m_time, head.m_nMinInterval));
			// The first record's fields are taken against a fresh MMINUTE, later ones against the
			// record before.
			m.m_dwPrice = bits.decode(last.m_dwPrice);
			m.m_dwVolume = bits.decode(last.m_dwVolume);
			m.m_dwAmount = bits.decode(last.m_dwAmount);
			out.writeInt(m.m_time);
			out.writeInt(m.m_dwPrice);
			out.writeInt(m.m_dwVolume);
			out.writeInt(m.m_dwAmount);
			if (tag != 0) {
				// The extra value is packed after the four fields and taken against 0.
				m.m_dwHave = bits.decode(0);
				out.writeInt(m.m_dwHave);
			}
			last = m;
		}
		return out.getBytes();
	}

	/**
	 * In: tag, KLINECPSHEAD, then the records packed to the end (date, open, high, low, close,
	 * volume, amount, and one more value when tag is not 0). Open is taken against the close before,
	 * high, low and close against the open. Out: tag, the count (short), the records as ints.
	 */
	public static byte[] ExpandKLineData(byte[] data) {
		StructResponse in = new StructResponse(data);
		int tag = in.readByte();
		KLINECPSHEAD head = new KLINECPSHEAD();
		head.m_nKLType = in.readByte();
		head.m_nNum = in.readShort();

		StructRequest out = new StructRequest();
		out.writeByte(tag);
		out.writeShort(head.m_nNum);

		// Skips the tag byte and KLINECPSHEAD.nSize bytes, which must equal the type byte and
		// count short read above or the bits start in the wrong place.
		CSimpleBitStream bits = new CSimpleBitStream(data, 1 + KLINECPSHEAD.nSize, data.length);
		MKDATA last = new MKDATA();
		for (int i = 0; i < head.m_nNum; i++) {
			MKDATA k = new MKDATA();
			k.m_dwDate = bits.decode(last.m_dwDate);
			// A previous close of 1000 means this open is taken against 1000; high, low and close
			// then carry only their distance from this open.
			k.m_dwOpen = bits.decode(last.m_dwClose);
			k.m_dwHigh = bits.decode(k.m_dwOpen);
			k.m_dwLow = bits.decode(k.m_dwOpen);
			k.m_dwClose = bits.decode(k.m_dwOpen);
			k.m_dwVolume = bits.decode(last.m_dwVolume);
			k.m_dwAmount = bits.decode(last.m_dwAmount);
			out.writeInt(k.m_dwDate);
			out.writeInt(k.m_dwOpen);
			out.writeInt(k.m_dwHigh);
			out.writeInt(k.m_dwLow);
			out.writeInt(k.m_dwClose);
			out.writeInt(k.m_dwVolume);
			out.writeInt(k.m_dwAmount);
			if (tag != 0) {
				k.m_dwHave = bits.decode(0);
				out.writeInt(k.m_dwHave);
			}
			last = k;
		}
		return out.getBytes();
	}

	/**
	 * In: the count (short), then the records packed to the end (tag, udd, upp, ls, hs, d3). Out:
	 * the count, then each record as a tag byte, four ints and a short.
	 */
	public static byte[] ExpandBSData(byte[] data) {
		StructResponse in = new StructResponse(data);
		int count = in.readShort();

		StructRequest out = new StructRequest();
		out.writeShort(count);

		// Packed records follow the 2-byte count.
		CSimpleBitStream bits = new CSimpleBitStream(data, 2, data.length);
		BSDATA last = new BSDATA();
		for (int i = 0; i < count; i++) {
			BSDATA b = new BSDATA();
			// The tag and d3 are taken against 0, the four other fields against the record before.
			b.m_cTag = bits.decode(0);
			b.udd = bits.decode(last.udd);
			b.upp = bits.decode(last.upp);
			b.ls = bits.decode(last.ls);
			b.hs = bits.decode(last.hs);
			b.d3 = bits.decode(0);
			out.writeByte(b.m_cTag);
			out.writeInt(b.udd);
			out.writeInt(b.upp);
			out.writeInt(b.ls);
			out.writeInt(b.hs);
			out.writeShort(b.d3);
			last = b;
		}
		return out.getBytes();
	}
}
