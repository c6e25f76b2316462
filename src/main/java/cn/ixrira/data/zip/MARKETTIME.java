/*
 * size 4 covers only the two short fields and leaves out the detime vector.
 */
package cn.ixrira.data.zip;

import java.util.Vector;

class MARKETTIME{
	public static int size = 4;
	public short m_nNum;//时段个数
	public short m_wMarket;//交易所
	public Vector detime = new Vector();
}
