/*
 * Adds readString, the counterpart of ExDataOutputStream.writeString: a signed 16-bit length
 * followed by that many two-byte chars. A negative length returns an empty string. A read failure
 * prints the stack trace and also returns an empty string.
 */
package com.gallenia.libs.network.pkg;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 增加DataInputStream的readString
 *
 */
public class ExDataInputStream extends DataInputStream {

	public ExDataInputStream(InputStream in) {
		super(in);
	}
	
	public String readString(){
		
		String result = "";
		
		try{
			short length = readShort();
			
			if(length >= 0){
				char[] arrs = new char[length];
				for(short i = 0; i < length; i++){
					arrs[i]=readChar();
				}
				result = new String(arrs);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return result;
	}
	
}
