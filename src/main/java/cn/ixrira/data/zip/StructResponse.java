/*
 * Reads fields one after another from a byte array through a single ByteArrayInputStream, so calls
 * must follow the writer's field order exactly. Reads past the end do not fail: missing bytes read
 * as 0xFF, so numbers come back as -1 and strings come back short or empty; only readByteArray
 * throws on a bad length.
 */
package cn.ixrira.data.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a reply body in the layout that StructRequest writes: numbers little-endian, lengths as
 * two bytes, strings as UTF-8 bytes after their byte count.
 */
public class StructResponse {

	private ByteArrayInputStream in;

	/**
	 * Null data reads as an empty array.
	 */
	public StructResponse(byte[] data) {
		in = new ByteArrayInputStream(data == null ? new byte[0] : data);
	}

	/**
	 * At the end of the data this gives -1.
	 */
	public byte readByte() {
		// A real 0xFF byte also gives -1, so the two cannot be told apart here.
		return (byte) in.read();
	}

	public short readShort() {
		int low = in.read() & 0xFF;
		int high = in.read() & 0xFF;
		// Bytes 0x34, 0x12 give 0x1234; the short cast makes 0xFFFF come back as -1.
		return (short) ((high << 8) | low);
	}

	public int readShortWithSign() {
		// readShort already sign-extends, so this returns the same value.
		return readShort();
	}

	/**
	 * Three bytes, low byte first, with the sign of the top bit carried into the int.
	 */
	public int readInt24() {
		int v = (in.read() & 0xFF) | ((in.read() & 0xFF) << 8) | ((in.read() & 0xFF) << 16);
		// Shifting left then arithmetic right copies bit 23 into the top byte: FF FF FF gives -1,
		// 01 00 00 gives 1.
		return (v << 8) >> 8;
	}

	public int readInt() {
		int b0 = in.read() & 0xFF;
		int b1 = in.read() & 0xFF;
		int b2 = in.read() & 0xFF;
		int b3 = in.read() & 0xFF;
		return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
	}

	public int readIntWithSign() {
		return readInt();
	}

	/**
	 * Four bytes, low byte first: the top bit is the sign and the other 31 bits the magnitude.
	 */
	public int readSpecialSignInt() {
		int v = readInt();
		// Bytes 05 00 00 80 give -5; a sign bit with zero magnitude gives 0.
		return (v & 0x80000000) != 0 ? -(v & 0x7FFFFFFF) : v;
	}

	/** The two-byte prefix of writeLength, 0 to 65535. */
	private int readLength() {
		return readShort() & 0xFFFF;
	}

	public String readString() {
		byte[] tmp = readBytes(readLength());
		try {
			return new String(tmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(tmp);
		}
	}

	public String[] readStrings() {
		String[] v = new String[readLength()];
		for (int i = 0; i < v.length; i++) {
			v[i] = readString();
		}
		return v;
	}

	public List<String> readList() {
		int num = readLength();
		List<String> v = new ArrayList<String>(num);
		for (int i = 0; i < num; i++) {
			v.add(readString());
		}
		return v;
	}

	/**
	 * t == 0 reads a 2-byte length prefix and any other value a 4-byte one, as
	 * StructRequest.writeByteArray writes them.
	 */
	public byte[] readByteArray(int t) throws IOException {
		int len = t == 0 ? readLength() : readInt();
		// A negative 4-byte length, or one longer than the remaining bytes, throws instead of
		// returning a short array.
		if (len < 0 || len > in.available()) {
			throw new IOException("invalid array length: " + len);
		}
		return readBytes(len);
	}

	/** The bytes not read yet. */
	public byte[] getOthers() {
		return readBytes(in.available());
	}

	private byte[] readBytes(int len) {
		// Clamps to what is left, so an oversized or negative length yields fewer or no bytes
		// without failing.
		byte[] tmp = new byte[Math.max(0, Math.min(len, in.available()))];
		in.read(tmp, 0, tmp.length);
		return tmp;
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
