package cn.ixrira.data.zip;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads little-endian numbers and length-prefixed byte arrays from a socket stream.
 */
public class SockInputStreamReader {

	
	private DataInputStream in = null;
	
	public SockInputStreamReader(InputStream _in) {
		in = new DataInputStream(_in);
	}

	
	/**
	 * Lengths are 2-byte unsigned values, 0 to 65535.
	 */
	public int readLength() throws IOException {
		return readShort();
	}

	public int readByte() throws IOException {
		return in.readByte();
	}
	
	public int readShort() throws IOException{
		int low = 0;
		int high = 0;
		
		// read() returns -1 at end of stream, which is reported as an EOFException.
		low = in.read();
		high = in.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		// Little-endian, low byte first: bytes 0x34, 0x12 give 0x1234.
		return (high << 8) + (low << 0);
	}
	
	public int readInt() throws IOException{
		int b4 = 0;
		int b3 = 0;
		int b2 = 0;
		int b1 = 0;
		
		b4 = in.read();
		b3 = in.read();
		b2 = in.read();
		b1 = in.read();
		
		// Little-endian: bytes 01 00 00 00 give 1; a top byte of 0x80 or more gives a negative
		// int.
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
	}
	
	/**
	 * Reads a length-prefixed byte array.
	 * @param type 0 for a 2-byte length prefix, otherwise a 4-byte length prefix
	 * @return the bytes read
	 * @throws IOException if the length is negative or the stream ends before the array is complete
	 */
	public byte[] readByteArray(int type) throws IOException {
		int arrayLen = 0;
		
		if (type == 0) {
			arrayLen = readShort();
		}
		else {
			arrayLen = readInt();
		}
		
		if (arrayLen < 0) {
			throw new IOException("invalid array length: " + arrayLen);
		}
		
		// The first buffer is at most 8192 bytes so a huge declared length does not allocate
		// memory before data arrives.
		byte[] bytes = new byte[Math.min(arrayLen, 8192)];
		int len = 0;
		while( len < arrayLen ) {
			if( len == bytes.length ) {
				// Doubles the buffer but never past arrayLen: 20000 grows 8192, 16384, 20000.
				bytes = Arrays.copyOf( bytes , (int) Math.min( (long) arrayLen , (long) len * 2 ) );
			}
			// read may return fewer bytes than asked, so the loop continues until the full length
			// arrives.
			int ns = in.read( bytes , len , bytes.length - len );
			if( ns == -1 ) {
				throw new IOException() ; 
			}
			len = len + ns ;
		}
		return bytes;
	}

	/**
	 * Safe to call twice; in is set to null after the first close.
	 */
	public void close(){
		try{
			if (in != null){
				in.close();
			}
			in = null;
		}
		catch (IOException e){
			e.printStackTrace();
		}
	}
}
