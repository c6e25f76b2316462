/*
 * Holds one trading session as an opening value and an ending value, both shorts.
 */
package cn.ixrira.data.zip;

class TRADETIME {
    public short m_wOpen;
    public short m_wEnd;

	public TRADETIME(short wOpen, short wEnd) {
		this.m_wOpen = wOpen;
		this.m_wEnd = wEnd;
	}

}
