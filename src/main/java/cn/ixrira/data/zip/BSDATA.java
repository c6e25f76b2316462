/*
 * A plain holder of six int fields, all starting at zero.
 */
package cn.ixrira.data.zip;

class BSDATA {
	public int m_cTag=0;				//标志
	public int udd=0;
	
	public int upp=0;
	public int ls=0;
	public int hs=0;
	
	public int d3=0;
}
