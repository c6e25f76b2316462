/*
 * Stand-in for the location SDK (com.baidu.location): a location fix with its address. Called
 * members only.
 */
package com.baidu.location;

public class BDLocation {
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeNetWorkException = 63;

	private final int mType;
	private final double mLatitude, mLongitude;
	private final float mRadius;
	private final String mProvince, mCity;

	public BDLocation(int type, double latitude, double longitude, float radius, String province, String city) {
		mType = type;
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mProvince = province;
		mCity = city;
	}

	public int getLocType() {
		return mType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}
}
