/*
 * Holds a tag byte and a record length; size 3 equals 1+2 bytes.
 */
package cn.ixrira.data.zip;

class CPSSTKPOOLHEAD{
	public static  int size = 3;
	public byte m_tag ;
	public short m_len ;//记录长度
}
