/*
 * Holds the fixed 72-byte header that frames each packet and moves it between fields and bytes in
 * two byte orders. write, read and toByteArray use DataInput/Output's default big-endian order.
 * readForCrc and toByteArrayForCrc reverse every multi-byte field, so they handle the same layout
 * with the opposite byte order. All five keep one field sequence, which must stay in step with the
 * sizes summed in getHeadLength. Fields are public and changed in place, so a read overwrites
 * whatever the caller set before.
 */
package cn.ixrira.data.pkg.trade;

import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.ExDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p> 前置机通信协议尾部协议头
 * <p> 注意：协议头数据包含网络字节序！
 */
public class TradeSubHead extends DataHeadImpl {
	
	/**
	 * Fields that are given an initial value keep it until a read or the caller changes them, so a
	 * fresh header serialises those values as they are.
	 */
	public byte mVersion = 0x01;         	//版本号
	
	public byte mEncryptType = 0x02;         	//0：不加密；1：des；2：aes
	
	public byte mAsymEncryptType = 0;		//0：不加密；1：rsa；2：aes
	
	public  int mSrcLen = 0;         	//原始数据长度
	public  int mEncryptLen = 0;         	//加密数据长度
	
	public  short mSignatureLen = 0;     	//签名数据长度
	
	public byte mCompressType = 0;       	//0：不压缩；1：zip
	public  int mCompressLen = 0;         	//压缩数据长度
	
	public long mSessionId;         	//Session ID
	
	public  int mSerialNo;         	//流水号
	
	public long mTimeStamp;    		//时间戳
	
	public byte mNextFlag = 0x01;        	//0：无后续包；1：有后续包
	
	public byte mProtoType;				//0：文本；1：json；2：流
	
	public byte mFuncType = 0;         	//0：请求；1：应答；2：推送
	
	public byte mBizType = 0x01;         	//0：一般；1：交易；3:订阅
	
	public  int mFuncId;          	//功能号
	
	/**
	 * Holds -999 until a read or the caller assigns a code.
	 */
	public  int mCode = -999;        	//错误码
	
	public  int mCrc;   				//未加密前crc校验值
	
	public  int mCrcData;	   			//未加密数据前MAX_CRC_DATALEN部分的crc校验值
	
	/**
	 * Fixed at 14 bytes to match the reserve width counted in getHeadLength and written as is.
	 */
	public byte[] mReserve = new byte[14];       	//保留字段
	
	public TradeSubHead(short dataType) {
		super(dataType);
	}
	
	@Override
	public short getHeadLength() {
		// Sums the field widths: 3 + 15 + 20 + 34 = 72 bytes. Adding or removing a field requires
		// changing this sum and all five serialisation methods together.
		return (short) ( 1 + 1 + 1 									//byte ，3byte
				+ 4 + 4 + 2 + 1 + 4 									//长度  4 + 4 + 2 + 1 + 4   == 15
				+ 8 + 4 + 8 							// 8 + 4 + 8 == 20
				+ 1 + 1 + 1 + 1 + 4 + 4 + 4 + 4 + 14);		// == 34
	}
	
	@Override
	public void write(DataOutputStream dos) {
		try {
			dos.writeByte(mVersion);						//1 版本号
			dos.writeByte(mEncryptType);					//1 加密类型
			dos.writeByte(mAsymEncryptType);
			dos.writeInt(mSrcLen);							//4 原始数据长度
			dos.writeInt(mEncryptLen);						//4 加密数据长度
			dos.writeShort(mSignatureLen);					//2 签名数据长度
			dos.writeByte(mCompressType);					//1 压缩类型
			dos.writeInt(mCompressLen);						//4 压缩数据长度
			
			dos.writeLong(mSessionId);						//8 Session ID
			
			dos.writeInt(mSerialNo);						//4 流水号
			dos.writeLong(mTimeStamp);						//8 时间戳
			
			dos.writeByte(mNextFlag);						//1 后续包标志
			dos.writeByte(mProtoType);						//1 协议类型
			dos.writeByte(mFuncType);						//1 请求应答类型
			dos.writeByte(mBizType);						//1 业务类型
			dos.writeInt(mFuncId);							//4 功能号
			
			dos.writeInt(mCode);       													//错误码
			
			dos.writeInt(mCrc);         													//crc校验值
			dos.writeInt(mCrcData);        												//crc校验值
			
			dos.write(mReserve);            												//保留字段
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void readForCrc(byte[] byData, int offset, int lenth) {
		// Same layout as read, but each int, short and long is byte-reversed after reading, so
		// data whose multi-byte fields have the reversed order comes out as the right values.
		ByteArrayInputStream bais = new ByteArrayInputStream(byData,offset,lenth);
		DataInputStream dis = new DataInputStream(bais);
		try {
			mVersion = dis.readByte();                                               //版本号
			mEncryptType = dis.readByte();                                                //加密类型
			mAsymEncryptType = dis.readByte();
			// Only multi-byte fields are reversed. Single bytes and the reserve array have no byte
			// order to change.
			mSrcLen = Integer.reverseBytes(dis.readInt());  							//原始数据长度
			mEncryptLen = Integer.reverseBytes(dis.readInt()); 						//加密数据长度
			mSignatureLen = Short.reverseBytes(dis.readShort());                          //签名数据长度
			mCompressType = dis.readByte();                                                //压缩类型 
			mCompressLen = Integer.reverseBytes(dis.readInt());						//压缩数据长度
			mSessionId = Long.reverseBytes(dis.readLong());                                                                                               //Session ID
			mSerialNo = Integer.reverseBytes(dis.readInt());                                                         
			mTimeStamp = Long.reverseBytes(dis.readLong());                                                       //时间戳
			
			mNextFlag = dis.readByte();                                                    //后续包标志  
			mProtoType = dis.readByte();													//协议类型
			mFuncType = dis.readByte();                                                    //请求应答类型
			mBizType = dis.readByte();                                                   //业务类型
			mFuncId = Integer.reverseBytes(dis.readInt());                                                       //功能号
			
			mCode = Integer.reverseBytes(dis.readInt());        													//错误码
			
			mCrc = Integer.reverseBytes(dis.readInt());         													//crc校验值
			mCrcData = Integer.reverseBytes(dis.readInt());        												//crc校验值
			
			// Reads up to 14 bytes into mReserve. A shorter input leaves the rest of the array as
			// it was.
			dis.read(mReserve);              												//保留字段
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				bais.close();
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void read(byte[] byData, int offset, int lenth) {
		ByteArrayInputStream bais = new ByteArrayInputStream(byData,offset,lenth);
		DataInputStream dis = new DataInputStream(bais);
		try {
			mVersion = dis.readByte();                                                            //版本号
			mEncryptType = dis.readByte();                                                                    //加密类型
			mAsymEncryptType = dis.readByte();
			mSrcLen = dis.readInt();     				//原始数据长度
			mEncryptLen = dis.readInt(); 						//加密数据长度
			mSignatureLen = dis.readShort();                          //签名数据长度
			mCompressType = dis.readByte();                                                    //压缩类型 
			mCompressLen = dis.readInt();		//压缩数据长度
			
			mSessionId = dis.readLong();                                                                                                               //Session ID
			mSerialNo = dis.readInt();                                                         
			mTimeStamp = dis.readLong();                                                       //时间戳
			
			mNextFlag = dis.readByte();                                                    //后续包标志  
			mProtoType = dis.readByte();													//协议类型
			mFuncType = dis.readByte();                                                    //请求应答类型
			mBizType = dis.readByte();                                                   //业务类型
			mFuncId = dis.readInt();                                                       //功能号
			
			mCode = dis.readInt();        													//错误码
			
			mCrc = dis.readInt();         													//crc校验值
			mCrcData = dis.readInt();        												//crc校验值
			
			dis.read(mReserve);              												//保留字段
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				bais.close();
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 转成二进制数据
	 */
	public byte[] toByteArrayForCrc(){
		byte[] byteArr = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExDataOutputStream dos = new ExDataOutputStream(baos);
		try {
			dos.writeByte(mVersion);                                                 //版本号
			dos.writeByte(mEncryptType);                                                  //加密类型
			dos.writeByte(mAsymEncryptType);
			dos.writeInt(Integer.reverseBytes(mSrcLen));  						//原始数据长度
			dos.writeInt(Integer.reverseBytes(mEncryptLen)); 					//加密数据长度
			dos.writeShort(Short.reverseBytes(mSignatureLen));                          //签名数据长度
			dos.writeByte(mCompressType);                                                  //压缩类型 
			dos.writeInt(Integer.reverseBytes(mCompressLen));						//压缩数据长度
			dos.writeLong(Long.reverseBytes(mSessionId));                                                                                           //Session ID
			dos.writeInt(Integer.reverseBytes(mSerialNo));                                                         
			dos.writeLong(Long.reverseBytes(mTimeStamp));                                                     //时间戳
			
			dos.writeByte(mNextFlag);                                                   //后续包标志  
			dos.writeByte(mProtoType);													//协议类型
			dos.writeByte(mFuncType);                                                   //请求应答类型
			dos.writeByte(mBizType);                                                   //业务类型
			dos.writeInt(Integer.reverseBytes(mFuncId));                                                    //功能号
			
			dos.writeInt(Integer.reverseBytes(mCode));        													//错误码
			
			dos.writeInt(Integer.reverseBytes(mCrc));         													//crc校验值
			dos.writeInt(Integer.reverseBytes(mCrcData));        												//crc校验值
			
			dos.write(mReserve); 
			
			byteArr = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				dos.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return byteArr;
	}
	
	/**
	 * 转成二进制数据
	 */
	public byte[] toByteArray(){
		// Builds the header in the same order and byte order as write, into a new array. Returns
		// null if writing throws.
		byte[] byteArr = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExDataOutputStream dos = new ExDataOutputStream(baos);
		try {
			dos.writeByte(mVersion);                                                 //版本号
			dos.writeByte(mEncryptType);                                                     //加密类型
			dos.writeByte(mAsymEncryptType);
			dos.writeInt(mSrcLen);  									//原始数据长度
			dos.writeInt(mEncryptLen); 									//加密数据长度
			dos.writeShort(mSignatureLen);                          //签名数据长度
			dos.writeByte(mCompressType);                                                  //压缩类型 
			dos.writeInt(mCompressLen);								//压缩数据长度
			
			dos.writeLong(mSessionId);                                                                                           //Session ID
			
			dos.writeInt(mSerialNo);                                                         
			dos.writeLong(mTimeStamp);                                                     //时间戳
			
			dos.writeByte(mNextFlag);                                                   //后续包标志  
			dos.writeByte(mProtoType);											//协议类型
			dos.writeByte(mFuncType);                                                   //请求应答类型
			dos.writeByte(mBizType);                                                   //业务类型
			dos.writeInt(mFuncId);                                                    //功能号
			
			dos.writeInt(mCode);        													//错误码
			
			dos.writeInt(mCrc);         													//crc校验值
			dos.writeInt(mCrcData);        													//crc校验值
			
			dos.write(mReserve); 
			
			byteArr = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				dos.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return byteArr;
	}
	
}
