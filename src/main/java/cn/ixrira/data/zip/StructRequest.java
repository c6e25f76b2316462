/*
 * Builds a binary request body in memory: every write method appends to one ByteArrayOutputStream
 * through a DataOutputStream wrapper, and getBytes returns everything written so far. Shorts,
 * ints, floats and longs are laid out low byte first by hand, while writeBoolean, writeByte and
 * writeChar go through DataOutputStream. Arrays, strings and vectors carry a two-byte count from
 * writeLength ahead of their elements. All writes must come before close, which nulls both
 * streams. The primitive writers turn any failure into a RuntimeException with no message.
 */
package cn.ixrira.data.zip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class StructRequest {

	private ByteArrayOutputStream bout = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(bout);
	/**
	 * Message type returned by getType; it stays 0 when the no-argument or byte-array constructor
	 * is used.
	 */
	private int commID;
	private boolean bTradeCipher;

	public StructRequest(int commID) {
		this.commID = commID;
		this.bTradeCipher = false;
	}

	public StructRequest(int commID, boolean bTradeCipher) {
		this.commID = commID;
		this.bTradeCipher = bTradeCipher;
	}

	public StructRequest() {
	}

	/**
	 * Seeds the buffer with the given bytes, so later writes are appended after them.
	 */
	public StructRequest(byte[] content2) {
		this();

		try {
			out.write(content2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lengths go through writeShort as two bytes, low first, so only counts from 0 to 65535 are
	 * kept whole and higher bits are dropped.
	 */
	public void writeLength(int v) {
		writeShort(v);
	}

	public void writeBoolean(boolean v) {
		try {
			out.writeBoolean(v);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	public void writeBooleans(boolean[] v) {
		writeLength(v.length);
		for (int i = 0; i < v.length; i++) {
			writeBoolean(v[i]);
		}
	}

	/**
	 * Writes the row count, then, only when there is at least one row, the column count taken from
	 * row 0, then every cell row by row. Each row needs at least v[0].length entries, and any
	 * extra entries are not written. An empty array writes just two zero bytes.
	 */
	public void writeBooleans2(boolean[][] v) {
		writeLength(v.length);
		if (v.length > 0) {
			writeLength(v[0].length);
			for (int i = 0; i < v.length; i++) {
				for (int j = 0; j < v[0].length; j++) {
					writeBoolean(v[i][j]);
				}
			}
		}
	}

	/**
	 * DataOutputStream.writeChar puts the high byte first, the opposite order from writeShort.
	 */
	public void writeChar(int v) {
		try {
			out.writeChar(v);
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Only the low 8 bits of v are kept, so 300 is written as 0x2C.
	 */
	public void writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	public void writeBytes(int[] v) {
		writeLength(v.length);
		for (int i = 0; i < v.length; i++) {
			writeByte(v[i]);
		}
	}

	/**
	 * Same row-count, column-count and row-by-row layout as writeBooleans2, with one byte per
	 * cell.
	 */
	public void writeBytes2(int[][] v) {
		writeLength(v.length);
		if (v.length > 0) {
			writeLength(v[0].length);
			for (int i = 0; i < v.length; i++) {
				for (int j = 0; j < v[0].length; j++) {
					writeByte(v[i][j]);
				}
			}
		}
	}

	/**
	 * Little-endian: v = 0x1234 writes 0x34 and then 0x12, and bits above the low 16 are
	 * discarded.
	 */
	public void writeShort(int v) {
		try {
			int l = (v >>> 0) & 0xFF;
			int h = (v >>> 8) & 0xFF;

			out.write((v >>> 0) & 0xff);
			out.write((v >>> 8) & 0xff);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	public void writeShorts(int[] v) {
		writeLength(v.length);
		for (int i = 0; i < v.length; i++) {
			writeShort(v[i]);
		}
	}

	public void writeShorts2(int[][] v) {
		writeLength(v.length);
		if (v.length > 0) {
			writeLength(v[0].length);
			for (int i = 0; i < v.length; i++) {
				for (int j = 0; j < v[0].length; j++) {
					writeShort(v[i][j]);
				}
			}
		}
	}

	/**
	 * Four bytes, lowest first: 0x01020304 goes out as 04 03 02 01.
	 */
	public void writeInt(int v) {
		try {
			out.write((v >>> 0) & 0xff);
			out.write((v >>> 8) & 0xff);
			out.write((v >>> 16) & 0xFF);
			out.write((v >>> 24) & 0xFF);
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}
	
	public void writeFloat(float v)
	{
		try
		{
		    // The IEEE 754 bit pattern of the float is sent in writeInt's low-byte-first order.
		    int buf=Float.floatToIntBits(v);
		    writeInt(buf);
		} catch (Exception e) {
			throw new RuntimeException();
		}		
	}

	public void writeInts(int[] v) {
		writeLength(v.length);
		for (int i = 0; i < v.length; i++) {
			writeInt(v[i]);
		}
	}

	public void writeInts2(int[][] v) {
		writeLength(v.length);
		if (v.length > 0) {
			writeLength(v[0].length);
			for (int i = 0; i < v.length; i++) {
				for (int j = 0; j < v[0].length; j++) {
					writeInt(v[i][j]);
				}
			}
		}
	}

	/**
	 * Picks the smallest signed width that holds limit: 100 gives 1, 1000 gives 2 and 70000 gives
	 * 4.
	 */
	private int getSize(int limit) {
		int size = 0;
		if (limit >= Byte.MIN_VALUE && limit <= Byte.MAX_VALUE) {
			size = 1;
		} else if (limit >= Short.MIN_VALUE && limit <= Short.MAX_VALUE) {
			size = 2;
		} else {
			size = 4;
		}
		return size;
	}

	/**
	 * Writes a width byte, then a length-prefixed array at that width. For example, v = {5, 300}
	 * with limit 1000 gives 02, 02 00, 05 00, 2C 01. Values too large for the chosen width lose
	 * their high bits.
	 */
	public void writeNumbers(int[] v, int limit) {
		int size = getSize(limit);

		writeByte(size);
		if (size == 1) {
			writeBytes(v);
		} else if (size == 2) {
			writeShorts(v);
		} else {
			writeInts(v);
		}
	}

	public void writeNumbers2(int[][] v, int limit) {
		int size = getSize(limit);
		writeByte(size);
		if (size == 1) {
			writeBytes2(v);
		} else if (size == 2) {
			writeShorts2(v);
		} else {
			writeInts2(v);
		}
	}

	/**
	 * Eight bytes, lowest first, in the same order as writeInt.
	 */
	public void writeLong(long v) {
		try {
			out.write((byte) ((v >>> 0) & 0xFF));
			out.write((byte) ((v >>> 8) & 0xFF));
			out.write((byte) ((v >>> 16) & 0xFF));
			out.write((byte) ((v >>> 24) & 0xFF));
			out.write((byte) ((v >>> 32) & 0xFF));
			out.write((byte) ((v >>> 40) & 0xFF));
			out.write((byte) ((v >>> 48) & 0xFF));
			out.write((byte) ((v >>> 56) & 0xFF));
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Writes the raw UTF-8 bytes with no length prefix, so the reader has to know where the text
	 * ends.
	 */
	public void writeStringTrade(String v) {
		try {
			byte[] tmp = v.getBytes("UTF-8");
			out.write(tmp);
		} catch (Exception e) {
		}
	}
	/**
	 * The prefix counts UTF-8 bytes, not characters, so two Chinese characters give a length of 6.
	 */
	public void writeString(String v) {
		try {
			byte[] tmp = v.getBytes("UTF-8");
			writeLength(tmp.length);
			out.write(tmp);
		} catch (Exception e) {
		}
	}

	public void writeStrings(String[] v) {
		writeLength(v.length);
		for (int i = 0; i < v.length; i++) {
			writeString(v[i]);
		}
	}

	/**
	 * Each inner array carries its own count, so rows may differ in length, unlike in
	 * writeShorts2.
	 */
	public void writeStrings2(String[][] v) {
		writeLength(v.length);
		for (int i = 0; i < v.length; i++) {
			writeStrings(v[i]);
		}
	}

	public void writeByteArray(byte v[], int t) {
		// t == 0: short length prefix, otherwise int length prefix
		if (t == 0) {
			writeShort(v.length);
		} else {
			writeInt(v.length);
		}
		// writeByte widens each byte to an int and keeps its low 8 bits, so negative bytes go out
		// unchanged.
		for (int i = 0; i < v.length; i++) {
			writeByte(v[i]);
		}
	}
	
	public void writeByteArray(byte v[])
	{
		for (int i = 0; i < v.length; i++) {
			writeByte(v[i]);
		}
	}
	
	public int getType() {
		return commID;
	}

	/**
	 * Copies everything written so far, including any seed bytes; it must be called before close.
	 */
	public byte[] getBytes() {
		return bout.toByteArray();
	}

	public void writeVector(Vector v) {
		int num = v.size();

		writeLength(num);
		for (int i = 0; i < num; i++) {
			writeString((String) v.elementAt(i));
		}
	}

	public void writeVector(Vector v, int start, int len) {
		int num = v.size();

		// Clamps len to the elements remaining after start: with size 5, start 3 and len 4, it
		// writes a count of 2 and then elements 3 and 4.
		if (len + start > num)
			len = num - start;

		writeLength(len);
		for (int i = start; i < start + len; i++) {
			writeString((String) v.elementAt(i));
		}
	}
	
	/**
	 * Each Integer is cut to its low byte, so 256 is sent as 0.
	 */
	public void writeVectorByte(Vector<Integer> v)
	{
		int num = v.size();

		writeLength(num);
		for (int i = 0; i < num; i++) {
			Integer it=v.elementAt(i);
			writeByte(it.byteValue());
		}
	}
	
	/**
	 * Writes the same count as writeVector, but sends the elements last to first, as
	 * writeVectorReverse does.
	 */
	public void writeMineStockVector(Vector v) {
		int num = v.size();
		writeLength(num);
		for (int i = num-1; i >=0; i--) {
			writeString((String) v.elementAt(i));
		}
	}
	
	public void writeVectorReverse(Vector v) {
		int num = v.size();
		writeLength(num);
		for (int i = num-1; i >=0; i--) {
			writeString((String) v.elementAt(i));
		}
	}
	
	/**
	 * After close both streams are null, so any later write or getBytes call fails; errors from
	 * closing are ignored.
	 */
	public void close() {
		try {
			if (out != null) {
				out.close();
			}
			if (bout != null) {
				bout.close();
			}
			out = null;
			bout = null;
		} catch (IOException e) {
		}
	}
}
