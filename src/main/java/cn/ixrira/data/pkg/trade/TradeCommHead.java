/*
 * Writes and reads the 14-byte common header of trade packets: an 8-byte flag field, a 4-byte
 * big-endian package length and a 2-byte extension flag. isHTCommHead checks whether a header that
 * was read carries the expected flag.
 */
package cn.ixrira.data.pkg.trade;

import com.gallenia.libs.network.pkg.DataHeadImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *<p>交易公共包头</p>
 */
public class TradeCommHead extends DataHeadImpl {

	public byte[] mHeadFlag = new byte[8];
	public int mPkgLen;
	public short mExtFlag;
	 
	//包头标识
	private final String HEAD_FLAG = "HTCOMSH"; 

	public TradeCommHead(short dataType) {
		super(dataType);
	}

	@Override
	public void write(DataOutputStream dos) {
		try {
			dos.write(string2Bytes(HEAD_FLAG,8));//char[8]
			dos.writeInt(mPkgLen);//int
			dos.writeShort(mExtFlag);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void read(byte[] byData, int offset, int lenth) {
		ByteArrayInputStream bais = new ByteArrayInputStream(byData,offset,lenth);
		DataInputStream dis = new DataInputStream(bais);
		try{
			dis.read(mHeadFlag);//8
			mPkgLen = dis.readInt();//4	
			mExtFlag = dis.readShort();//2
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				bais.close();
				dis.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}

	}

	@Override
	public short getHeadLength() {
		return 14;
	}
	
	
	/**
	 * Copies the default-charset bytes of str into a zero-padded array of len bytes; text longer
	 * than len makes arraycopy throw.
	 */
	private byte[] string2Bytes(String str,int len){
		byte[] bytes = new byte[len];
		byte[] bts = str.getBytes();
		System.arraycopy(bts, 0, bytes, 0, bts.length);
		
		return bytes;
	}
	
	public boolean isHTCommHead(){
		// Only the first 7 bytes are compared, so the eighth byte that write pads with zero is
		// ignored.
		String flag = new String(mHeadFlag,0,7);
		if(HEAD_FLAG.equals(flag))
			return true;
		
		return false;
	}
	
}
