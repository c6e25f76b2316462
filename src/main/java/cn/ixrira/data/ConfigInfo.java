/*
 * Holds app-wide configuration in one lazily made instance plus static fields: build flags,
 * channel and server list URLs, the package version and manifest channel, a persisted device id,
 * and live device and network facts. load must run first with a Context; it fills the version, the
 * APP_CHANNEL meta-data and the device id, and stores the context that the network and Wi-Fi
 * lookups need. Before load, the version getters return "1.0" and 1, the network type is -1, the
 * type name and MAC are empty and the IP is 0.
 */
package cn.ixrira.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.gallenia.libs.db.GlobalDBHelper;

import java.util.UUID;

/**
 * 程序配置：版本号、渠道、测试开关、server列表地址，以及本机的设备和网络信息
 */
public class ConfigInfo {
	/**
	 * Name of the GlobalDBHelper store that load and save both open to keep the device id.
	 */
	public static final String DBNAME_CONFIGINFO = "db_configinfo";
	private final String KEY_DEVICEID = "key_deviceid";

	/** 测试版本：server列表读serverlist_test.txt（或内部测试的serverlist_innertest.txt），每次都覆盖 */
	public static boolean DEBUG = false;
	/** 内部测试版本（仅DEBUG时有效）：不下载server列表，直接用程序内的列表 */
	public static boolean INNERTEST = false;
	/** 渠道号 */
	public static String G_CHANNEL = "app";
	/** 行情登录的系统编号 */
	public static String G_SYSTEM_ID = "1";
	/** 平台名称 */
	public static String G_PLATFORM = "android";
	/**
	 * 下载server列表的地址，依次尝试。系统属性serverlist.urls（以逗号分隔）可改写；
	 * 默认是本机（127.0.0.1）的替身服务器。
	 */
	public static String[] G_SERVERLIST = System.getProperty("serverlist.urls", "http://127.0.0.1:18090/").split(",");
	/** 程序名称（交易登录的客户端类型） */
	public static String G_APPNAME = "android";

	/**
	 * Static and overwritten by load, so every caller shares the package values once load has run;
	 * they keep these defaults if the package lookup fails.
	 */
	private static String mVersionName = "1.0";
	private static int mVersionCode = 1;
	private static ConfigInfo mInstance = null;

	/**
	 * Null until load; getActiveNetwork and getWifiInfo return null while it is.
	 */
	private Context mContext = null;
	private String mDeviceId = "";
	private String mAppChannel = "";

	private ConfigInfo() {
	}

	/**
	 * Synchronized so two threads calling first at once still get one instance; that instance
	 * holds no data until load is called on it.
	 */
	public static synchronized ConfigInfo getInstance() {
		if (mInstance == null) {
			mInstance = new ConfigInfo();
		}
		return mInstance;
	}

	/**
	 * 读取版本信息、市场渠道（清单中的meta-data APP_CHANNEL）和设备号。
	 * 设备号首次生成后保存，以后不变。
	 */
	public void load(Context context) {
		// Keeps the application context when there is one, so the long-lived singleton does not
		// pin an Activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// A null versionName keeps the previous value rather than clearing it.
			if (pi.versionName != null) {
				mVersionName = pi.versionName;
			}
			mVersionCode = pi.versionCode;
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// String.valueOf accepts the meta-data whether the manifest stored it as text or as a
			// number.
			if (ai.metaData != null && ai.metaData.get("APP_CHANNEL") != null) {
				mAppChannel = String.valueOf(ai.metaData.get("APP_CHANNEL"));
			}
		} catch (Exception e) {
			// Any failure above is only printed; version and channel keep whatever they held, and
			// the device id step below still runs.
			e.printStackTrace();
		}
		GlobalDBHelper helper = new GlobalDBHelper(context, DBNAME_CONFIGINFO);
		mDeviceId = helper.getString(KEY_DEVICEID, "");
		// An empty stored id means none was saved yet; then ANDROID_ID is used, or, if that is
		// null or empty, a random UUID with its dashes removed (32 hex characters), and the choice
		// is saved so later loads return the same id.
		if (mDeviceId.length() == 0) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			mDeviceId = (androidId != null && androidId.length() > 0) ? androidId
					: UUID.randomUUID().toString().replace("-", "");
			save(context);
		}
	}

	/**
	 * Writes only the device id; version and channel are reread from the package on every load.
	 */
	public void save(Context context) {
		GlobalDBHelper helper = new GlobalDBHelper(context, DBNAME_CONFIGINFO);
		helper.setString(KEY_DEVICEID, mDeviceId);
	}

	public static String getVersionName() {
		return mVersionName;
	}

	public static int getVersionCode() {
		return mVersionCode;
	}

	public static String[] getServerList() {
		return G_SERVERLIST;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * Returns the static G_CHANNEL, not the manifest value that getAppChannel gives.
	 */
	public String getChannel() {
		return G_CHANNEL;
	}

	/** 市场渠道号 */
	public String getAppChannel() {
		return mAppChannel;
	}

	public String getAppName() {
		return G_APPNAME;
	}

	public String getPlatform() {
		return G_PLATFORM;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getSDK() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * Manufacturer, model and release joined with single spaces.
	 */
	public String getPhoneInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
	}

	private NetworkInfo getActiveNetwork() {
		if (mContext == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 当前网络类型：ConnectivityManager.TYPE_MOBILE（0）、TYPE_WIFI（1）等，无网络时为-1
	 */
	public int getNetworkType() {
		NetworkInfo info = getActiveNetwork();
		// A network that exists but is not connected counts as none.
		return (info == null || !info.isConnected()) ? -1 : info.getType();
	}

	/**
	 * 当前网络类型名称，如WIFI、MOBILE，无网络时为空串
	 */
	public String getNetworkTypeName() {
		NetworkInfo info = getActiveNetwork();
		return (info == null || !info.isConnected()) ? "" : info.getTypeName();
	}

	private WifiInfo getWifiInfo() {
		if (mContext == null) {
			return null;
		}
		// getApplicationContext is called again because mContext is the original context when that
		// had no application context.
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm == null ? null : wm.getConnectionInfo();
	}

	public String getMacAddress() {
		WifiInfo info = getWifiInfo();
		// Empty when the Wi-Fi info or its MAC is unavailable.
		return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	/**
	 * 本机的Wi-Fi IP地址（平台的整数字节序），没有时为0
	 */
	public int getIpAddress() {
		WifiInfo info = getWifiInfo();
		return info == null ? 0 : info.getIpAddress();
	}
}
