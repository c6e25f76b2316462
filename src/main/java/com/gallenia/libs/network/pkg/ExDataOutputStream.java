/*
 * Adds string and index-array writers to DataOutputStream for the packet format that
 * ExDataInputStream reads. A string is a 16-bit length followed by each char as two bytes.
 * writeDESString first passes non-empty text through DES_PLUS.Str2Des with the key as decimal
 * text, and writes empty text unchanged.
 */
package com.gallenia.libs.network.pkg;

import com.gallenia.libs.security.DES_PLUS;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * 增加DataOutputStream的writeString、writeDESString等方法
 *
 */
public class ExDataOutputStream extends DataOutputStream {

	public ExDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeDESString(String inSource, int inKey) throws Exception {
		if (inSource.length() > 0) {
			String des = DES_PLUS.Str2Des(inSource, inKey + "");
			writeString(des);
		} else {
			writeString(inSource);

		}

	}
	
	public void writeString(String inString) throws Exception{
		char[] arrs = inString.toCharArray();
		
		// Cast to short, so 32768 chars become -32768 and the loop below then writes no chars.
		short length = (short)arrs.length;
		
		this.writeShort(length);
		
		for(short i = 0; i < length; i++){
			this.writeChar(arrs[i]);
		}
	}
	
	public void writeIndParams(short[] inParams) throws Exception{
		// A null array writes a count of 0. The count takes one byte, so 3 params produce 1 + 3*2
		// = 7 bytes.
		int length = (inParams == null) ? 0 : inParams.length;
		
		this.writeByte((byte)length);
		
		for(int i = 0; i < length; i++){
			this.writeShort(inParams[i]);
		}
	}
	

}
