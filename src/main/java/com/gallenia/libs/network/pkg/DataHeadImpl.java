/*
 * Abstract header of a binary data packet. It carries a packet type and the length of the body
 * that follows. Subclasses define the header's byte size and how it is read from a byte array and
 * written to a stream. DataPackageImpl sets the body length before calling write, so the header
 * can record it.
 */
package com.gallenia.libs.network.pkg;

import java.io.DataOutputStream;

/**
 * 通信数据包头抽象类
 */
public abstract class DataHeadImpl {

	public final static int ASKFRAME         = 1;	 // 发送数据申请帧
	public static int		ANSWERFRAME	    = 2;	 // 发送数据应答帧
	public final static int REASKFRAME	    = 3;	 // 接收数据申请帧
	public final static int REANSWERFRAME 	= 4;	 // 接收数据应答帧
	public final static int NOTICEFRAME	    = 5;	 // 中心通知帧

	protected short mDataType   = 0;					 // 数据包类型
	protected int   mBodyLength = 0;					 // 包体长度
	
	public DataHeadImpl(short inDataType) { 
		this.mDataType = inDataType;
	} 

	public short getDataType() {
		return this.mDataType;
	}
	
	public void setBodyLength(int inBodyLength){
		this.mBodyLength = inBodyLength;
	}
	
	public int getBodyLength(){
		return this.mBodyLength;
	}

	public abstract short getHeadLength();
	
	public abstract void read( byte[] inData, int inBegin, int inLen);
	
	public abstract void write(DataOutputStream inOut);
	
}
