/*
 * Reports whether the device is on a 3G or 4G mobile connection. Both checks read the subtype of
 * the active network, which is returned only when it is connected mobile data. Wi‑Fi, no
 * connection or a missing service yield NETWORK_TYPE_UNKNOWN, so both checks return false.
 */
package cn.ixrira.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络类型判断工具类
 */
public class NetworkUtils {

	/**
	 * 当前是否为3G移动网络
	 */
	public static boolean is3G(Context context) {
		// Any subtype not listed, including 2G ones and UNKNOWN, gives false.
		switch (getMobileSubtype(context)) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return true;
		default:
			return false;
		}
	}

	/**
	 * 当前是否为4G移动网络
	 */
	public static boolean is4G(Context context) {
		// Only LTE counts as 4G.
		return getMobileSubtype(context) == TelephonyManager.NETWORK_TYPE_LTE;
	}

	/**
	 * 当前已连接的移动网络的子类型，非移动网络或未连接时为NETWORK_TYPE_UNKNOWN
	 */
	private static int getMobileSubtype(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service, no network info is read and the result is UNKNOWN.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Wi‑Fi and other non-mobile networks are reported as UNKNOWN even when connected.
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
		return info.getSubtype();
	}
}
