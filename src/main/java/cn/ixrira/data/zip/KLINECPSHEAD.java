/*
 * Holds a K-line type and a count; nSize 3 equals 1+2 bytes.
 */
package cn.ixrira.data.zip;

class KLINECPSHEAD{
	public static int nSize = 3;
	public byte m_nKLType;//K线类型
	public short m_nNum;//K线根数
}
