/*
 * Frames every SMS package body. On send, the subclass's JSON is GBK-encoded, zero-padded to a
 * multiple of 24 bytes, prefixed with a big-endian CRC32 over the padded payload, encrypted in
 * place with Des3Code, and written. On receive, the body is decrypted, its CRC checked, the head's
 * body length of bytes taken as GBK text, and that text passed to the subclass's readJSONString.
 * It also holds the result code and message that subclasses fill.
 */
package cn.ixrira.data.pkg.sms;

import cn.ixrira.data.encrypt.Des3Code;
import cn.ixrira.data.pkg.trade.Crc32;

import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.network.pkg.ExDataOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class SmsPackageImpl extends DataPackageImpl implements
		SmsInterface {
	// 24-byte 3DES key (placeholder)
	private byte KEY[] = new byte[24];

	public SmsPackageImpl(DataHeadImpl head) {
		super(head);
		
	}

	/**
	 * Big-endian split, for example 0x01020304 gives {1, 2, 3, 4}; ByteToInt reverses it.
	 */
	public static byte[] toHH(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff); // 存0~7bit
		b[2] = (byte) (n >> 8 & 0xff); // 存8~15bit
		b[1] = (byte) (n >> 16 & 0xff); // 存16~23bit
		b[0] = (byte) (n >> 24 & 0xff); // 存24~31bit
		return b;
	}

	@Override
	public void writeData(ExDataOutputStream dos) {
		int iInLen = 0;
		// The CRC slot, the JSON bytes and the padding must all fit in 8192 bytes, or the copy
		// below throws IndexOutOfBoundsException.
		byte[] szInput = new byte[8192]; // crc4bytes + content + padding
		int offset = 4; // crc 32

		String data = writeJSONString();
		byte[] byData = null;
		try {
			byData = data.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		System.arraycopy(byData, 0, szInput, offset, byData.length);

		// 补齐到24的整数倍
		iInLen += byData.length + offset;
		// For a 50-byte body: 50 + 4 = 54, rounded up to 72, leaving 18 zero padding bytes after
		// the JSON.
		if (iInLen % 24 != 0) {
			iInLen = (iInLen / 24 + 1) * 24;
		}

		// The CRC covers payload plus padding but not its own four bytes, here 72 - 4 = 68 bytes.
		byte[] newByData = new byte[iInLen - offset];
		System.arraycopy(szInput, offset, newByData, 0, newByData.length);

		// CRC
		Long crcVal = Crc32.cyg_crc32(newByData, newByData.length);
		byte[] crcByVal = toHH(crcVal.intValue());
		for (int index = 0; index < offset; index++) {
			szInput[index] = crcByVal[index];
		}

		// add Encrypt
		byte[] szSecretKey = KEY;
		// The length covers the CRC and the padded payload, so the cipher always sees a multiple
		// of 24 bytes.
		Des3Code.NewBufferZyjm(szInput, 0, iInLen, szSecretKey);

		byte[] realData = new byte[iInLen];
		System.arraycopy(szInput, 0, realData, 0, iInLen);

		try {
			dos.write(realData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean readData(final byte[] byData, int nStart, int nLen) {
		boolean IsReadOk = false;
		try {
			byte[] szSecretKey = KEY;
			// Read from the head before decrypting; it gives how many payload bytes after the CRC
			// are JSON text.
			int len = mFrameHead.getBodyLength();

			// Decrypts in place, so the caller's array holds plaintext afterwards.
			Des3Code.NewBufferDzyjm(byData, nStart, nLen, szSecretKey);

			// CRC
			byte[] crc32Data = new byte[4];
			System.arraycopy(byData, nStart, crc32Data, 0, 4);
			int crcval = ByteToInt(crc32Data);

			// Mirrors writeData: the checksum runs over everything after the four CRC bytes,
			// including padding.
			byte[] newByData = new byte[nLen - 4];
			System.arraycopy(byData, nStart + 4, newByData, 0, newByData.length);

			Long crcVal = Crc32.cyg_crc32(newByData, newByData.length);
			int crc2Val = crcVal.intValue();
			// On mismatch readJSONString is never called, so mCode and mMsg keep their previous
			// values.
			if (crcval != crc2Val)
				return IsReadOk;

			// get real data
			byte[] realData = new byte[len];
			System.arraycopy(byData, nStart + 4, realData, 0, realData.length);

			IsReadOk = readJSONString(new String(realData, 0, realData.length,
					"GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return IsReadOk;
	}

	/**
	 * Reads four bytes as a big-endian int, for example {1, 2, 3, 4} gives 0x01020304.
	 */
	public static int ByteToInt(byte[] b) {
		int s = 0;
		for (int i = 0; i < 4; i++) {
			s <<= 8;
			s |= b[i] & 0xff;
		}
		return s;
	}

	public int getCode() {
		return mCode;
	}

	public String getMsg() {
		return mMsg;
	}

	/**
	 * These stay -1 and null until a reply has been parsed.
	 */
	protected int mCode = -1;
	protected String mMsg = null;

	protected abstract boolean readJSONString(String jsonStr);

	protected abstract String writeJSONString();


}
