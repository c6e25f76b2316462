/*
 * A plain record of five int fields, with nSize visible only within the package.
 */
package cn.ixrira.data.zip;

class MMINUTE{
	  static int nSize = 160;
	   public int m_time;
	   public int m_dwPrice;
	   public int m_dwVolume;
	   public int m_dwAmount;
	   public int m_dwHave;
}
