/*
 * A two-int record; size 8 equals 2×4 bytes.
 */
package cn.ixrira.data.zip;

class POOLMINUTE{
	public static int size = 8;
	public int m_time;
	public int m_dwPrice;
}
