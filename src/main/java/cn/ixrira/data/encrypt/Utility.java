/*
 * Static helpers that move numbers and text between Java values and raw byte buffers, in both
 * big-endian order (long2byte, short2byte, the four-argument int2byte, byte2short, byte2int) and
 * low-byte-first order (String2byte, char2byte, the one-argument int2byte, byte2int2,
 * Ds2Unicode1). Other methods turn scaled integers, packed HHMMSS times and a minute-offset time
 * code into display strings or hour and minute bytes. The class keeps no mutable state, and
 * STOCKNAME_LEN is its only field. Writers and readers must be paired by byte order, because
 * mixing them reverses the bytes.
 */
package cn.ixrira.data.encrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Calendar;

public class Utility {
	/**
	 * Returns a constant false; nothing changes it.
	 */
	static public boolean IsNeedBoldLine(){

		return false;
	}

	/**
	 * Byte width of the field Ds2Unicode reads, 16 bytes or 8 UTF-16 chars; its 18-byte buffer is
	 * these plus a 2-byte byte-order mark.
	 */
	public static final int STOCKNAME_LEN = 16;

	static public String Ds2Unicode(byte[] pcname) {
		String strName = "";
		byte temps[] = new byte[18];
		// FF FE is the little-endian byte-order mark, so the "unicode" charset (Java's UTF-16
		// alias, which honours a BOM) decodes the copied bytes low byte first.
		temps[0] = -1;
		temps[1] = -2;
		// pcname must hold at least STOCKNAME_LEN bytes or arraycopy throws; any bytes after them
		// are ignored.
		System.arraycopy(pcname, 0, temps, 2, STOCKNAME_LEN);

		try {
			strName = new String(temps, "unicode");
			// trim drops trailing NUL padding and spaces, since both are <= ' '.
			strName = strName.trim();
		} catch (IOException ex) {
			strName = new String("");
		}

		return strName;
	}

	/**
	 * byte转为UNICODE字符串
	 * 
	 * @param pcname
	 * @return
	 */
	static public String Ds2Unicode1(byte[] pcname) {
		// A null array gives an empty string; otherwise each byte pair becomes one char, low byte
		// first, so 41 00 42 00 gives "AB". The length is taken to be even: tmp holds nLen / 2
		// chars and each step reads pcname[i + 1].
		if (pcname != null) {
			char[] tmp = null;
			int temppos = 0;
			int nLen = pcname.length;
			tmp = new char[nLen / 2];
			for (int i = 0; i < nLen; i += 2)

			// 将两个byte转为一个char
			{
				// 处理低位
				int ipos = (pcname[i] & 0xFF);
				// 处理高位
				ipos |= ((pcname[i + 1] << 8));
				// Shifting a negative byte sign-extends, but the char cast keeps only the low 16
				// bits, so a high byte of 0xFF still yields 0xFFxx.
				tmp[temppos] = (char) ipos;
				temppos++;
			}

			// trim strips the trailing NUL chars left by zero padding.
			return (new String(tmp)).trim();
		} else
			return "";

	}

	/*******************************************************************************
	 * 描述：字节数组数据拷贝函数（同组操作拷贝）
	 * 
	 * @param aimbyte
	 *            ：目标字节数组
	 * 
	 * @param icpypos
	 *            ：目标字节数组起始拷贝点
	 * 
	 * @param sourcebyte
	 *            ：源字节数组
	 * 
	 * @param iorgcpypos
	 *            ：源字节数组起始拷贝点
	 * 
	 * @param len
	 *            ：拷贝长度
	 * 
	 * @return ：拷贝正确与否，true为正确，false为错误
	 */
	public static boolean byteCopybyte(byte[] aimbyte, int icpypos,
			byte[] sourcebyte, int iorgcpypos, int len) {
		// 非法判断
		if ((aimbyte == null) || (sourcebyte == null) || (len < 0))
			return false;

		// 处理逻辑
		for (int i = 0; i < len; i++)
			aimbyte[icpypos + i] = sourcebyte[iorgcpypos + i];

		// Only null arrays and a negative len return false; an index past either array throws
		// ArrayIndexOutOfBoundsException, and len 0 copies nothing and returns true.
		return true;
	}

	/*******************************************************************************
	 * 描述：64位长整形转换成字节数组数据
	 * 
	 * @param ibytebuffer
	 *            ：字节数组
	 * 
	 * @param icpypos
	 *            ：目标字节数组起始拷贝点
	 * 
	 * @param it64data
	 *            ：64位长整形
	 * 
	 *            算法逻辑：第一个字节为高位，最后一个字节为低位
	 */

	public static void long2byte(byte[] ibytebuffer, int icpypos, long it64data) {
		// Writes 8 bytes, most significant first, so the buffer needs icpypos + 8 bytes;
		// 0x0102030405060708 gives 01 02 03 04 05 06 07 08, and each cast keeps the low 8 bits of
		// its shift.
		ibytebuffer[icpypos + 0] = (byte) (it64data >> 56);
		ibytebuffer[icpypos + 1] = (byte) (it64data >> 48);
		ibytebuffer[icpypos + 2] = (byte) (it64data >> 40);
		ibytebuffer[icpypos + 3] = (byte) (it64data >> 32);
		ibytebuffer[icpypos + 4] = (byte) (it64data >> 24);
		ibytebuffer[icpypos + 5] = (byte) (it64data >> 16);
		ibytebuffer[icpypos + 6] = (byte) (it64data >> 8);
		ibytebuffer[icpypos + 7] = (byte) (it64data >> 0);
	}

	/*******************************************************************************
	 *  描述：字符串数据拷贝函数，每个字符的低位字节放在连续的空间
	 *
	 *  @param aimbyte ：目标字节数组
	 * 
	 *  @param icpypos ：目标字节数组起始拷贝点
	 * 
	 *  @param sourcestr ：源字符串
	 *
	 *  算法逻辑：
	 * 
	 *  1。对给定字符串转换成字节数组
	 * 
	 *  2。按长度拷贝
	 */
	public static boolean StringCopybyte2(byte[] aimbyte, int icpypos,
			String sourcestr) {
		// String2byte emits each char low byte first, so the copy covers 2 * length bytes; "AB"
		// writes 41 00 42 00 at icpypos.
		byte retp[] = String2byte(sourcestr);

		if (retp != null) {
			return byteCopybyte(aimbyte, icpypos, retp, 0, retp.length);
		}

		// Reached only for a null string.
		return false;
	}

	/*******************************************************************************
	 * 描述：在java os中是unicode编码，10646 字符获得高位
	 * 
	 * @param x
	 *            ：字符
	 * @return ：字符的高字节
	 *******************************************************************************/
	public static char HIGH_BYTE(char x) {
		// Keeps the high byte in place rather than shifting it down, so 0xB0A1 gives 0xB000;
		// IsGBKCode compares against values such as 0xb000 for that reason.
		return ((char) ((x) & 0xff00));
	}

	/*******************************************************************************
	 * 描述：在java os中是unicode编码，10646 字符获得低位
	 * 
	 * @param x
	 *            ：字符
	 * @return ：字符的低字节
	 *******************************************************************************/

	public static char LOW_BYTE(char x) {
		return ((char) ((x) & 0x00ff));
	}

	/*******************************************************************************
	 * 描述：判断该字符是否为GBK编码的汉字
	 * 
	 * @param chardata
	 *            ：字符
	 * @return ：是否为GBK编码的汉字
	 *******************************************************************************/

	public static int IsGBKCode(char chardata) {
		// Passes when the high byte is B0 to F7 and the low byte A1 to FE, so 0xB0A1 returns 1
		// while 'A' (0x0041) returns 0.
		if ((HIGH_BYTE(chardata) >= 0xb000) && (HIGH_BYTE(chardata) <= 0xf700)
				&& (LOW_BYTE(chardata) >= 0xa1) && (LOW_BYTE(chardata) <= 0xfe))
			return 1;
		else
			return 0;
	}

	/*******************************************************************************
	 * 描述：字符串数据转换成字节数组数据，每个字符的低位字节在前、高位字节在后
	 * 
	 * @param sourcestr
	 *            ：源字符串（unicode编码）
	 * 
	 * @return ：字节数组
	 */
	public static byte[] String2byte(String sourcestr) {
		// 非法判断
		if (sourcestr == null)
			return (null);

		// 处理逻辑
		int len = sourcestr.length();
		char[] ichardata = sourcestr.toCharArray();
		// The output is twice the char count: 'A' (0x0041) becomes 41 00 and 0x4E2D becomes 2D 4E;
		// the two halves of a surrogate pair are written as separate chars.
		byte[] ipstartpoint = new byte[len * 2];

		// 以下逻辑没有考虑汉字GBK不能传递的问题，需要进一步考虑

		for (int i = 0; i < len; i++) {
			// 处理低位
			ipstartpoint[i * 2] = (byte) (ichardata[i] & 0xFF);

			// 处理高位
			ipstartpoint[i * 2 + 1] = (byte) ((ichardata[i] >> 8) & 0xFF);
		}

		return (ipstartpoint);
	}

	/*******************************************************************************
	 * 描述：字符串按默认编码转换成字节数组后拷贝，拷贝长度为字符串长度
	 * 
	 * @param aimbyte
	 *            ：目标字节数组
	 * 
	 * @param icpypos
	 *            ：目标字节数组起始拷贝点
	 * 
	 * @param sourcestr
	 *            ：源字符串
	 * 
	 * @return ：拷贝正确与否，true为正确，false为错误
	 */
	public static boolean StringCopybyte(byte[] aimbyte, int icpypos,
			String sourcestr) {
		// Copies only sourcestr.length() bytes of the default-charset encoding, so when a char
		// encodes to several bytes the tail of the encoding is left out; a null string throws.
		return byteCopybyte(aimbyte, icpypos, sourcestr.getBytes(), 0,
				sourcestr.length());
	}

	/**
	 * 转成ISO10646字节数组
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] getBytes(String s) {
		byte amm[];
		try {
			amm = s.getBytes("ISO10646");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset when the runtime does not know that
			// charset name.
			amm = s.getBytes();
		}
		return amm;
	}

	/**
	 * 时间双字节转小时
	 * 
	 * @param at
	 * @return
	 */
	public static byte parseHour(int at) {
		// Values below 121 count minutes from 9:30 (570 = 9 * 60 + 30), so 0 gives 9 and 120 gives
		// 11:30; from 121 on, at - 61 counts minutes from 12:00, so 121 gives 13 and 241 gives 15.
		return i2b((at < 121) ? ((at + 570) / 60) : ((at - 61) / 60 + 12));
	}

	/**
	 * 上海时间双字节转分钟
	 * 
	 * @param at
	 * @return
	 */
	public static byte parseMinute(int at) {

		// Uses the same split as parseHour: 45 gives 615 % 60 = 15 with hour 10, and 150 gives 89
		// % 60 = 29 with hour 13.
		return i2b((at < 121) ? ((at + 570) % 60) : ((at - 61) % 60));

	}

	public static int b2i(byte b) {// (having the same bit-format)
		// Reads the byte as unsigned, so (byte) 0xFF gives 255 instead of -1.
		return b & 0xff;
	}

	public static byte i2b(int value) {// (having the same bit-format)
		// Keeps only the low 8 bits, so 300 gives 44.
		return (byte) (value & 0xff);
	}

	public static void i2b(byte[] buf, int start, int i) {

		// Writes only the low byte of i; the other three bytes are dropped.
		buf[start] = (byte) (i & 0xff);

	}

	public static short byte2short(byte b[], int base, int offset) {
		try {
			// Big-endian read at base + offset, so 01 02 gives 258. The value 0x7FFF is reported
			// as 0, and a null array gives -1, the same result that bytes FF FF give; index errors
			// are not caught.
			short result = (short) (((b[base + offset] & 0xff) << 8) + ((b[base
					+ offset + 1] & 0xff)));
			if (result == Short.MAX_VALUE) {
				result = 0;
			}
			return result;
		} catch (NullPointerException e) {
		}
		return -1;
	}

	public static short byte2short(byte b[], int offset) {
		try {
			// Same reading and special cases as the three-argument overload with base 0.
			short result = (short) (((b[offset] & 0xff) << 8) + ((b[offset + 1] & 0xff)));

			if (result == Short.MAX_VALUE) {
				result = 0;
			}

			return result;
		} catch (NullPointerException e) {
		}
		return -1;

	}

	public static int byte2int(byte b[], int offset) {// (having the same bit-format)
		try {

			// Big-endian, so 00 00 01 00 gives 256; Integer.MAX_VALUE (7F FF FF FF) becomes 0 and
			// a null array gives -1.
			int result = ((b[offset] & 0xFF) << 24)
					+ ((b[offset + 1] & 0xFF) << 16)
					+ ((b[offset + 2] & 0xFF) << 8)
					+ (b[offset + 3] & 0xFF);

			if (result == Integer.MAX_VALUE) {
				result = 0;
			}
			return result;

		} catch (NullPointerException e) {
		}

		return -1;
	}

	/**
	 * 
	 * 描述：字节数组到整形的转换（低位在前）
	 * 
	 * @param b
	 *            字节数组
	 * 
	 * @param offset
	 *            起始拷贝点
	 * 
	 * @return 整型值
	 */

	public static int byte2int2(byte b[], int offset) {
		try {

			// Low byte first, the reverse of byte2int: 04 03 02 01 gives 0x01020304. Here too
			// 0x7FFFFFFF becomes 0 and a null array gives -1.
			int result = (b[offset] & 0xFF)
					+ ((b[offset + 1] & 0xFF) << 8)
					+ ((b[offset + 2] & 0xFF) << 16)
					+ ((b[offset + 3] & 0xFF) << 24);

			if (result == Integer.MAX_VALUE)
				result = 0;
			return result;

		} catch (NullPointerException e) {

		}

		return -1;
	}

	public static void short2byte(byte b[], int offset, short s) {

		// Big-endian, the layout byte2short reads, so 258 writes 01 02.
		b[offset + 1] = (byte) (s & 0xFF);
		b[offset] = (byte) ((s >> 8) & 0xFF);

		return;

	}

	/**
	 * Big-endian, matching byte2int: 0x01020304 writes 01 02 03 04 from start to start + 3.
	 */
	public static void int2byte(byte buffers[], int start, int value) {

		// 对于int数值，将其逐个字节的进行处理
		for (int i = 0; i < 4; i++) {
			// 计算每个数组位置的值
			buffers[start + i] = (byte) ((value >> (3 - i) * 8) & 0xFF);
		}
	}

	/**
	 * Unlike the four-argument overload, this writes low byte first, matching byte2int2:
	 * 0x01020304 gives 04 03 02 01.
	 */
	public static byte[] int2byte(int data) {
		byte[] buffer = new byte[4];
		// 对于int数值，将其逐个字节的进行处理
		for (int i = 0; i < buffer.length; i++) {
			// 计算每个数组位置的值
			buffer[i] = (byte) ((data >> (i * 8)) & 0xFF);
		}

		return buffer;
	}

	/*******************************************************************************
	 * 描述：char到低位在前的字节数组的转换
	 * 
	 * @param c
	 *            ：字符数据
	 * 
	 * @return ：字节数组
	 */

	public static byte[] char2byte(char c) {
		byte buffer[] = new byte[2];

		buffer[0] = (byte) (c & 0xFF);
		buffer[1] = (byte) ((c >> 8) & 0xFF);

		return buffer;
	}

	public static void InitBuffer(byte byDatas[]) {
		// A null array is ignored.
		if (byDatas != null) {
			for (int i = 0; i < byDatas.length; i++) {
				byDatas[i] = 0;
			}
		}
	}

	/**
	 * ai is read as thousandths. With foreignFund false it adds 5 and drops the last digit,
	 * rounding half away from zero to two decimals: 1234 gives "1.23", 1235 gives "1.24" and 7
	 * gives "0.01". With foreignFund true all three decimals stay, so 7 gives "0.007" and 12345
	 * gives "12.345".
	 */
	public static String parseInt(int ai, boolean foreignFund) {

		String result = "";
		String temp;

		if (ai >= 0) {
			temp = Integer.toString(foreignFund ? ai : ai + 5);

			// Values of three digits or fewer are left-padded with zeros to three decimals before
			// any digit is dropped; for example, 12 becomes "0.012".
			if (temp.length() <= 3) {
				result = "0.";
				for (int i = 0; i < 3 - temp.length(); i++) {
					result += "0";
				}
				result += temp;
				if (!foreignFund) {
					result = result.substring(0, result.length() - 1);
				}

			} else {
				result = foreignFund ? temp.substring(0, temp.length() - 3)
						+ "." + temp.substring(temp.length() - 3, temp.length())
						: temp.substring(0, temp.length() - 3) + "."
								+ temp.substring(temp.length() - 3,
										temp.length() - 1);
			}

		} else {
			// Negative input is formatted from its magnitude with the same rounding and then
			// prefixed with "-", so -1235 gives "-1.24".
			temp = Integer.toString(foreignFund ? -ai : -ai + 5);

			if (temp.length() <= 3) {
				result = "0.";
				for (int i = 0; i < 3 - temp.length(); i++) {
					result += "0";
				}
				result += temp;
				if (foreignFund) {
					result = "-" + result;

				} else {
					result = "-" + result.substring(0, result.length() - 1);
				}

			} else {
				result = foreignFund ? "-" + temp.substring(0, temp.length() - 3)
						+ "." + temp.substring(temp.length() - 3, temp.length())
						: "-" + temp.substring(0, temp.length() - 3) + "."
								+ temp.substring(temp.length() - 3,
										temp.length() - 1);
			}

		}

		return result;
	}

	/**
	 * 将HHMMSS形式的整数转换成"HH:MM:SS"
	 * 
	 * @param time
	 * @return
	 */
	public static String parseTime(int time) {
		// For example, 93005 splits into 9, 30 and 5 and becomes "09:30:05"; each part under 10
		// gets a leading zero.
		int hour = time / 10000;
		int minute = time % 10000 / 100;
		int second = time % 100;
		String result;

		if (hour < 10) {
			result = "0" + hour;
		} else {
			result = Integer.toString(hour);
		}

		if (minute < 10) {
			result = result + ":0" + minute;
		} else {
			result = result + ":" + minute;
		}

		if (second < 10) {
			result = result + ":0" + second;
		} else {
			result = result + ":" + second;
		}

		return result;
	}

	/**
	 * 
	 * @param value
	 *            double
	 * @return String
	 */
	public static String DBL2FloatString(double value) {
		// new BigDecimal(double) takes the exact binary value, so 0.125 is an exact tie and rounds
		// half down to "0.12". 2.675 is stored slightly below its decimal value and gives "2.67".
		// toPlainString avoids exponent notation.
		java.math.BigDecimal b = new java.math.BigDecimal(value);
		b = b.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		return b.toPlainString();
	}

	/**
	 * 将整数nData按nBits位小数转换成字符串
	 * 
	 * @param nData
	 * @param nBits
	 */
	public static String Int2FloatString(long nData, int nBits) {
		String strResult = "";
		int nOffset = 0;

		// For more than three decimals the divisor is 10^nBits and the fraction is left-padded to
		// nBits digits: nData -123456 with nBits 4 gives "-12.3456", and -5 gives "-0.0005".
		if (nBits > 3) {
			int nTimes = 1;
			for (int i = 0; i < nBits; i++) {
				nTimes *= 10;
			}

			// Magnitudes are split first and the sign is added at the end, so values between -1
			// and 0 still show the minus sign.
			long nIntPart = Math.abs((nOffset + nData) / (long) nTimes);
			long nFloat = Math.abs((nOffset + nData)) - (long) nTimes
					* nIntPart;

			strResult = strResult + nIntPart;
			strResult = strResult + ".";

			String strZero = "";
			int numLen = String.valueOf(nFloat).length();
			int LeftNumLen = nBits - numLen;

			if (LeftNumLen < 0) {
				LeftNumLen = 0;
			}

			for (int i = 0; i < LeftNumLen; i++) {
				strZero = strZero + "0";
			}

			strResult = strResult + strZero;

			strResult = strResult + nFloat;

			if (nData < 0) {
				strResult = "-" + strResult;
			}

		} else {
			// nBits 2 gives two decimals; any other value up to 3, including 0 and 1, gives three.
			// So 1005 with nBits 3 gives "1.005", 105 with nBits 2 gives "1.05" and 1000 with
			// nBits 3 gives "1.000".
			int nTimes = 1000;
			if (nBits == 2) {
				nTimes = 100;
			}

			long nIntPart = Math.abs((nOffset + nData) / (long) nTimes);
			long nFloat = Math.abs((nOffset + nData)) - (long) nTimes
					* nIntPart;

			strResult = strResult + nIntPart;
			strResult = strResult + ".";

			// Padding is done by hand: a fraction under 10 is padded to the full width, while 10
			// to 99 gets one zero only for three decimals, so 1050 with nBits 3 gives "1.050".
			if (nFloat != 0) {
				if (nFloat < 10) {
					if (nBits != 2)
						strResult = strResult + "00";
					else
						strResult = strResult + "0";
				} else if (nFloat < 100) {
					if (nBits != 2)
						strResult = strResult + "0";
				}
				strResult = strResult + nFloat;

			} else {
				if (nBits != 2)
					strResult = strResult + "000";
				else
					strResult = strResult + "00";
			}

			if (nData < 0) {
				strResult = "-" + strResult;
			}

		}

		return strResult;
	}

	/**
	 * 字节数组拷贝，目标先清零
	 * 
	 * @param aimstr
	 *            byte[]
	 * @param sourcestr
	 *            byte[]
	 */
	public static void MyCopy(byte aimstr[], byte sourcestr[]) {
		int i = 0;
		int ilen = 0;
		// Clears the whole target first so that bytes past the source length end up zero, then
		// copies the shorter of the two lengths; a target of 8 and a source of 3 leave bytes 3 to
		// 7 zero. Null arrays throw.
		for (i = 0; i < aimstr.length; i++) {
			aimstr[i] = 0;
		}

		if (aimstr.length > sourcestr.length) {
			ilen = sourcestr.length;
		} else {
			ilen = aimstr.length;
		}

		for (i = 0; i < ilen; i++) {
			aimstr[i] = sourcestr[i];
		}
	}

	// 返回当前日期，格式为yyyyMMdd
	static public int getDate() {
		Calendar c = Calendar.getInstance();
		int gtydate = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the + 1; weighting the year by 10000 and the month
		// by 100 packs the result as yyyyMMdd in the default time zone.
		int gtyMonth = c.get(Calendar.MONTH) + 1;
		int gtyDay = c.get(Calendar.DAY_OF_MONTH);
		return gtydate * 10000 + gtyMonth * 100 + gtyDay;

	}

}
