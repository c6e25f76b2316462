/*
 * Frames a binary packet as header plus body for HTTP transport, and decodes replies the same way.
 * Subclasses serialize their body in writeData and parse it in readData. The shared header object
 * is filled in both directions, so it reflects the last encode or decode.
 */
package com.gallenia.libs.network.pkg;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 数据包抽象基类
 */
public abstract class DataPackageImpl { 

	protected DataHeadImpl mFrameHead   = null; //通信帧头
	protected int mRequestType          = 0;    // 数据数据请求/回应的数据类型
	
	public static final int RequestDataType_None  = 0; // 数据包类型	
	
	public DataPackageImpl(DataHeadImpl inFrameHead) {
			// The request type is copied from the header at construction; later changes to the
			// header's type do not update it.
			mRequestType = inFrameHead.getDataType();
			mFrameHead   = inFrameHead;
	}
	
	public short getRequestType() {
		return (short)this.mRequestType;
	}
	
	public HttpEntity getEntity(){
		byte[] bodyBytes = null;
		byte[] headBytes = null;
		try{
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ExDataOutputStream dos = new ExDataOutputStream(bos);
			// The body is serialized first because its byte count must be stored in the header
			// before the header itself is written.
			writeData(dos);
			bos.close();
			dos.close();
			bodyBytes = bos.toByteArray();
			mFrameHead.setBodyLength(bodyBytes.length);
			
			bos = new ByteArrayOutputStream();
			dos = new ExDataOutputStream(bos);
			mFrameHead.write(dos);
			bos.close();
			dos.close();
			
			headBytes = bos.toByteArray();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Head bytes come first, then body bytes. For example, a 10-byte head and a 25-byte body
		// give a 35-byte array with the body starting at offset 10.
		byte[] allPackData = new byte[headBytes.length + bodyBytes.length];
		System.arraycopy(headBytes, 0, allPackData, 0, headBytes.length);
		System.arraycopy(bodyBytes, 0, allPackData, headBytes.length, bodyBytes.length);
		
		return new ByteArrayEntity(allPackData);
	}
	
	public boolean decodeData(byte[] inData){
		// The header takes the first getHeadLength() bytes. The remainder, inData.length minus
		// that length, goes to readData as the body.
		this.mFrameHead.read(inData, 0, this.mFrameHead.getHeadLength());
		return this.readData(inData, this.mFrameHead.getHeadLength(), inData.length - this.mFrameHead.getHeadLength());
	}
	
	public DataHeadImpl getDataHead(){
		return this.mFrameHead;
	}
	
	/**
	 * 数据编码,将实体bean数据编码为ByteArrayOutputStream形式，外部调用getEntity方法该数据包生成HttpEntity的形式向服务器请求
	 */
	public abstract void writeData(ExDataOutputStream inOut);
	
	/**
	 * 数据解码,将服务器返回的信息解码为实体信息端保存使用
	 */
	public abstract boolean readData( byte[] inData, int inBegin, int inLen);

}
