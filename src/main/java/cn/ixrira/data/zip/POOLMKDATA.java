/*
 * A five-int record; size 20 equals 5×4 bytes.
 */
package cn.ixrira.data.zip;

class POOLMKDATA{
	   public static int size=20;
		public int m_dwDate =0;
		public int m_dwOpen=0;
		public int m_dwHigh=0;
		public int m_dwLow=0;
		public int m_dwClose=0;//收盘价
}
