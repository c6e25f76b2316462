/*
 * Stand-in for the location SDK (com.baidu.location): the options of a location request. The
 * stand-in keeps them; they do not change the location it reports. Called members only.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	boolean needAddress;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void setIsNeedAddress(boolean need) {
		needAddress = need;
	}
}
