/*
 * Describes one server site by address, name, line and type, plus the host and port split from the
 * address, and an optional mRealIp that takes precedence when building a connection address.
 */
package cn.ixrira.data;

public class SiteInfo {
	/**
	 * 网站字符串
	 */
	public String mSiteAddress="";
	
	/**
	 * 站点名称 
	 */
	public String mSiteName="";
	
	/**
	 * 站点线路
	 */
	public String mSiteLine="";
	
	/**
	 * 站点类别
	 */
	public String mSiteType="";
	
	/**
	 * 站点IP
	 */
	public String mIP="";
	
	/**
	 * 站点端口
	 */
	public int mPort=0;
	
	/**
	 * 实时IP
	 */
	public String mRealIp="";
	
	public SiteInfo(){
		
	}
	public SiteInfo(String name,String siteaddress,String siteline,String stype){
		mSiteAddress=siteaddress;
		mSiteName = name;
		mSiteLine = siteline;
		mSiteType = stype;
		// The address must be "host:port": without a colon topts[1] throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		String[] topts = siteaddress.split(":");
		mIP = topts[0];
		mPort = Integer.parseInt( topts[1] );
	}
	
	/**
	 * Matches on address, name and line only; type, IP, port and mRealIp are ignored.
	 */
	public boolean equals(SiteInfo value){
		if( value == null) return false;
		if( mSiteAddress.equals(value.mSiteAddress) && mSiteName.equals(value.mSiteName) && mSiteLine.equals(value.mSiteLine))
			return true;
		return false;
	}
	
	public String getRealIpAddress(){
		String ipaddr = "";
		// A non-empty mRealIp is joined with the port parsed from the address; otherwise the
		// address string is returned unchanged.
		if( mRealIp != null && mRealIp.length() != 0 ){
			ipaddr = mRealIp + ":" + mPort;
		}else{
			ipaddr = mSiteAddress;
		}
		return ipaddr;
	}
	
}
