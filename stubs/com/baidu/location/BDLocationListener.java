/*
 * Stand-in for the location SDK (com.baidu.location): the callback that receives a location.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
