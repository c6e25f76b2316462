/*
 * Builds the trade login request and parses the reply that sets up session keys. writeReqData
 * writes client and user details from ConfigInfo and UserInfo as fixed-width fields. readRecData
 * reads the reply's algorithm bytes, check code and length-prefixed key blobs into static
 * TradeHead fields that all packages share. It then creates random data and derives TradeHead.KEY
 * from it with get_main_key, using the bin2hex and hex2bin helpers.
 */
package cn.ixrira.data.pkg.trade;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.UserInfo;

import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.ExDataOutputStream;
import com.gallenia.libs.security.Md5;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 *<p>Tradestation 交易登录包</p>
 */
public class TSLoginPackage extends TradePackageImpl {

	public String mAccountType = "";//沪A深A
	public String mAccount = "";
	public String mAuthType = "1";
	public String mTradePwd = "";
	public String mAuthPwd = "";
	
	/**
	 * These flags are only stored and returned; no other method here reads either of them.
	 */
	private boolean mIsReconnect = false;
	
	private boolean mNeedRelogin = false;
	
	public TSLoginPackage(DataHeadImpl head) {
		super(head);
	}
	
	/**
	 * Encodes str as GBK into exactly len bytes, truncating longer text and zero-padding shorter
	 * text; a null str throws NullPointerException.
	 */
	private byte[] string2Bytes(String str,int len) {
		byte[] bytes = new byte[len];
		try {
			byte[] bts = str.getBytes("GBK");
			// 定长字段，超长部分截断
			System.arraycopy(bts, 0, bytes, 0, Math.min(bts.length, len));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	@Override
	public boolean readRecData(byte[] byData, int offset, int length) {
		// If the reply ends early, readByte or readShort throws, and a negative length prefix
		// makes array creation throw. The catch then returns false, but any TradeHead fields
		// already assigned keep their new values.
		ByteArrayInputStream bais = new ByteArrayInputStream(byData,offset,length);
		DataInputStream dis = new DataInputStream(bais);
		try {
			TradeHead.S_MD5_TYPE = dis.readByte();//1
			TradeHead.S_KEY_ENCRYPTTYPE = dis.readByte();//1
			TradeHead.S_ENCRYPTTYPE = dis.readByte();//1
			TradeHead.S_ASYM_ENCRYPTTYPE = dis.readByte();//1
			TradeHead.CHECKCODE = new byte[4];
			dis.read(TradeHead.CHECKCODE);//4
			short keyEncryptLen = dis.readShort();//2
			TradeHead.KEY_PRE = new byte[keyEncryptLen];
			dis.read(TradeHead.KEY_PRE);//keyEncryptLen
			keyEncryptLen = dis.readShort();//2
			byte[] msg = new byte[keyEncryptLen];
			dis.read(msg);//keyEncryptLen
			
			keyEncryptLen = dis.readShort();//2
			TradeHead.KEY_N = new byte[keyEncryptLen];
			dis.read(TradeHead.KEY_N);//keyEncryptLen
			keyEncryptLen = dis.readShort();//2
			TradeHead.KEY_E = new byte[keyEncryptLen];
			dis.read(TradeHead.KEY_E);//keyEncryptLen
			
			// The 16 random bytes become 32 uppercase hex characters before hashing; if MD5 is
			// unavailable, that hex text is used as it is.
			byte[] seed = new byte[16];
			new SecureRandom().nextBytes(seed);
			byte[] seedHex = new byte[seed.length * 2];
			bin2hex(seed, seed.length, seedHex, seedHex.length);
			String randString = new String(seedHex);
			try {
				randString = Md5.get(randString);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			// The hash string is hex-encoded again, so the first 24 digits cover its first 12
			// characters; a string shorter than 12 characters leaves the rest of byRandData zero.
			byte[] byRandData = new byte[24];
			byte[] binData = randString.getBytes();
			byte[] byRawData = new byte[binData.length * 2];
			bin2hex(binData, binData.length, byRawData, byRawData.length);

			if (byRawData.length >= byRandData.length) {
				System.arraycopy(byRawData, 0, byRandData, 0, byRandData.length);
			} else {
				System.arraycopy(byRawData, 0, byRandData, 0, byRawData.length);
			}
			
			TradeHead.RANDDATA = byRandData;

			// get_main_key rewrites the array it is given, so working on a copy keeps RANDDATA
			// unchanged.
			byte[] copyData = new byte[byRandData.length];
			System.arraycopy(byRandData, 0, copyData, 0, byRandData.length);

			TradeHead.KEY = get_main_key(copyData, copyData.length);
			
			dis.close();
			bais.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		mCode = 0;
		
		return true;
	}

	@Override
	public void writeReqData(ExDataOutputStream dos) {
		ConfigInfo configInfo = ConfigInfo.getInstance();
		UserInfo userInfo = UserInfo.getInstance();
		try{
			 dos.writeInt(20);//无字段数
			 dos.writeInt(ConfigInfo.getVersionCode()); // int 包版本
			 dos.write(string2Bytes(configInfo.getSysVersion(), 32));// char[32] 操作系统版本
			 dos.writeInt(configInfo.getIpAddress()); // int 客户终端IP
			 dos.writeInt(0); // int 保留参数
			 dos.write(string2Bytes("", 8)); // char[8] 操作系统用户名
			 dos.write(string2Bytes(configInfo.getDeviceId(), 32)); // char[32] 宝盈通客户端编号（唯一）
			 dos.write(string2Bytes(configInfo.getAppName(), 16)); // char[16] 宝盈通客户端类型
			 dos.write(string2Bytes(userInfo.getClientMobile(), 16)); // char[16] 用户手机MEID，用户信鸽绑定
			 dos.write(string2Bytes(configInfo.getChannel(), 24)); // char[24] 渠道号
			 dos.write(string2Bytes(userInfo.getUserId(), 32)); // char[32]  登录用户名（客户代码）
			 // Network type 0 is sent as 2, 1 is sent as 1, and anything else is sent as 0.
			 int netType = configInfo.getNetworkType();
			 if(netType == 0){
				 dos.writeByte(2); // char 网络类型  0:未知， 1:无线。2：3G，3：GPRS
			 }else if(netType == 1){
				 dos.writeByte(1); // char 网络类型  0:未知， 1:无线。2：3G，3：GPRS
			 }else{
				 dos.writeByte(0); // char 网络类型  0:未知， 1:无线。2：3G，3：GPRS
			 }
			 dos.writeShort(1); // 显示方式
			 dos.writeShort(6); // 登录方式
			 dos.writeShort(1); // 后台对应字段扩展：1-扩展权限字段,0未使用
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}

	@Override
	public void writeReqJsonData(JSONObject jsObj) {
	}

	@Override
	public boolean readRecJsonData(String jsonString) {
		return true;
	}
	
	public void setReconnect(boolean reconnect){
		mIsReconnect = reconnect;
	}
	
	public boolean isReconnect(){
		return mIsReconnect;
	}
	
	public void setNeedRelogin(boolean isNeed){
		mNeedRelogin = isNeed;
	}
	
	public boolean needRelogin(){
		return mNeedRelogin;
	}
	
	/**
	 * Returns null for null or empty input. With 24 hex digits, hex2bin gives binLen 12. The first
	 * loop rewrites key[0..11] (i = 1..11, j = 11 down to 6) and the second rewrites key[12..23]
	 * (i = 13..23, j = 1..6).
	 */
	private byte[] get_main_key(byte[] key, int len){
		if(key == null || len == 0)
			return null;
		
		byte[] mem = new byte[len];
			
		int binLen = hex2bin(key, len, mem, len);
		
		for(int i = 1, j = binLen-1; i < binLen; i+=2, j--){
			/*mem[i-1]附加下每次循环j～mem[0]的值进行异或达到相对散列
			约束的目标*/
			key[i-1] = (byte) ((mem[i-1]&0xff) ^ (~mem[i]&0xff));
			key[i]   = (byte) ((mem[i-1]&0xff) ^ (mem[j]&0xff));
		}
		
		/*异或混淆*/
		for(int i = 13, j = 1; i < binLen*2; i+=2, j++){
			key[i-1] = (byte) ((mem[j-1]&0xff)^(mem[j]&0xff));
			key[i]   = (byte) ((mem[j-1]&0xff)^(mem[j+1]&0xff));
		}
		return key;
	}
	
	/**
	 * Writes two uppercase ASCII digits per byte, high nibble first: 0x3C gives 0x03+0x30 = '3'
	 * and 0x0C+0x37 = 'C'. hex must hold bsize*2 bytes.
	 */
	private void bin2hex(byte[] bin, int bsize, byte[] hex, int hsize){
	    byte[] p = new byte[bsize*2+1];
	    byte n1, n2;
	    int i = 0;
	    for (i=0; i<bsize; i++){
	        	n1 = (byte)((bin[i]&0xf0) >> 4);
	        	n2 = (byte)(bin[i]&0x0f);
		    	if(n1 >= 0x0a)
		    	{
		    		n1 += 0x37;
		    	}
		    	else
		    	{
		    		n1 += 0x30;
		    	}
		    	
		    	if(n2 >= 0x0a)
		    	{
		    		n2 += 0x37;
		    	}
		    	else
		    	{
		    		n2 += 0x30;
		    	}
		    	p[i*2]= n1;
		    	p[i*2+1]= n2;
	    }
	    System.arraycopy(p, 0, hex, 0, i*2);    
	}
		 
	/**
	 * Returns how many bytes were decoded and stops when fewer than two digits remain: hsize 24
	 * gives 12, since 12*2 < 23 fails. Invalid arguments give 0.
	 */
	private int hex2bin(byte[] hex, int hsize, byte[] bin, int bsize){
		if(hex == null || hsize <= 0 || bin == null || bsize <= 0)
			return 0;
		
		int i = 0;
		byte n1, n2;
		for(i=0; i<bsize; i++){
			if( i*2 < hsize-1){
				n1 = hex[i*2];
				n2 = hex[i*2+1];
				if( n1 >=  0x41){
					n1 -= 0x37;
				}else{
					n1 -= 0x30;
				}
				if( n2 >=  0x41){
					n2 -= 0x37;
				}else{
					n2 -= 0x30;
				}
				bin[i] = (byte) ((n1<<4)+n2);
			}else{
				break;
			}
		}
		return i;
	}

}
