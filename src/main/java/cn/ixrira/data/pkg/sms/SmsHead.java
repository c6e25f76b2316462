/*
 * Writes and reads the fixed 20-byte frame header that precedes every SMS package body. Fields go
 * out through DataOutputStream in big-endian order: header id, data type, session id, package
 * type, content length and body length. read takes them back in the same order, so write, read and
 * getHeadLength must change together.
 */
package cn.ixrira.data.pkg.sms;

import com.gallenia.libs.network.pkg.DataHeadImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SmsHead extends DataHeadImpl {
	public int mSessionID;
	/**
	 * Written as-is in every header built here; read replaces it with whatever the incoming header
	 * holds.
	 */
	public short mHeadId = 0x49C8;
	public int mPkgType = 0x01;
	public int mContentLen; 

	public SmsHead(short dataType) {
		super(dataType);
	}

	@Override
	public void write(DataOutputStream dos) {
		try {
			dos.writeShort(mHeadId);
			dos.writeShort(mDataType);
			dos.writeInt(mSessionID);
			dos.writeInt(mPkgType);
			dos.writeInt(mContentLen);
			dos.writeInt(mBodyLength);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void read(final byte[] byData, int nStart, int nLen) {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byData, nStart,
				nLen);
		DataInputStream dataIn = new DataInputStream(byteIn);
		try {
			mHeadId = dataIn.readShort();
			mDataType = dataIn.readShort();
			mSessionID = dataIn.readInt();
			mPkgType = dataIn.readInt();
			mContentLen = dataIn.readInt();
			mBodyLength = dataIn.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public short getHeadLength() {
		// 2 + 2 + 4 + 4 + 4 + 4 bytes from write and read.
		return 20;
	}

}
