/*
 * Stand-in for the map SDK's start-up call (com.baidu.mapapi): there is no map engine here, so
 * initialising it does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
