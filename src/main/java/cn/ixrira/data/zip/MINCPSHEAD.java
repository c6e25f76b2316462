/*
 * Holds compressed and uncompressed lengths plus two bytes; nSize 6 equals 2+2+1+1.
 */
package cn.ixrira.data.zip;

class MINCPSHEAD{
	 public static int nSize=6;
	 public short m_nCompressNum;//压缩后长度
	 public short m_nUnCompressNum;//压缩前长度
	 public byte m_nExchangeNum;//交易所个数
	 public byte m_nMinInterval;//时段间隔
}
