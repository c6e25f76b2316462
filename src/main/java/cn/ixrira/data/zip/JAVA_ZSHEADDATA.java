/*
 * A header record whose size of 7 equals 1+1+2+1+2 bytes.
 */
package cn.ixrira.data.zip;

class JAVA_ZSHEADDATA{
	public static int size = 7;
	public byte m_nTag;//数据包对应的标签
	public byte m_nInfo;//标识
	public short m_nNum;//记录个数
	public byte m_nLevel;
	public short m_nPos;
}
