/*
 * Reads a signed big-endian short from the first two bytes of an array.
 */
package cn.ixrira.data.pkg.trade;

/**
 * Byte order helpers for trade replies, which are big-endian like DataInputStream.
 */
public class ByteConvert {

	/** The first two bytes, high byte first. */
	public static short bytesToShort(byte[] b) {
		// {0x01, 0x02} gives 258; {0xFF, 0xFF} gives -1 after the cast.
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}
}
