/*
 * Stand-in for the location SDK (com.baidu.location): there is no positioning service here. The
 * client reports the location of the setting "standin.location" (a system property,
 * "latitude,longitude,province,city", default a place in Shanghai) to its listeners on the main
 * thread; the setting "none" reports a network failure instead.
 */
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption mOption;
	private boolean mStarted;

	/**
	 * The context is ignored here; the library's client needs it to reach its positioning service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		mStarted = true;
		requestLocation();
	}

	public void stop() {
		mStarted = false;
	}

	public int requestLocation() {
		if (!mStarted)
			return 1;
		final BDLocation location = read(System.getProperty("standin.location", "31.2304,121.4737,上海市,上海市"));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners))
					l.onReceiveLocation(location);
			}
		});
		return 0;
	}

	private static BDLocation read(String setting) {
		String[] p = setting.split(",");
		if (p.length < 4)
			return new BDLocation(BDLocation.TypeNetWorkException, 0, 0, 0, null, null);
		return new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()), 50f, p[2].trim(), p[3].trim());
	}
}
