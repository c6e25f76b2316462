/*
 * Central store of quote-side settings: fixed ids and ad type codes, cache flags, refresh
 * intervals and message counters, all held in static fields, plus two per-instance flags. load
 * copies three refresh intervals from a GlobalDBHelper into the static fields, so every reader of
 * those fields sees the loaded values. It also reads the two instance flags. save writes only the
 * two flags. Both methods do nothing when given a null helper.
 */
package cn.ixrira.data;

import com.gallenia.libs.db.GlobalDBHelper;

public class QuoteConfig {

	public static final int ADS_PLATFORM = 1;

	public final static String ADS_TYPE_HOME = "201";// 行情首页广告
	public final static String ADS_TYPE_HALL = "202";// 行情交易大厅广告
	public final static String ADS_TYPE_OTC = "203";// 柜台交易大厅广告

	/**
	 * All five cache flags start at 12 and are read only through the static getters below; nothing
	 * in this class changes them.
	 */
	private static int FLAG_CACHE_INFO = 12;
	private static int FLAG_CACHE_CONFIG = 12;
	private static int FLAG_CACHE_ADS = 12;
	private static int FLAG_CACHE_STOCKINFO = 12;
	private static int FLAG_CACHE_RECOMMEND = 12;
	
	//刷新设置
	public static int G_REFRESHTIME_BROWSER = 80;
	/**
	 * These are mutable statics. load overwrites the minute, kline and rank values; this class
	 * never reads the MIN values.
	 */
	public static int G_REFRESHTIME_OPTIONAL = 10;
	public static int G_REFRESHTIME_MINUTE = 5;//s
	public static int G_REFRESHTIME_MINUTE_MIN = 3;//分时图最小更新时间
	public static int G_REFRESHTIME_KLINE = 5;//s
	public static int G_REFRESHTIME_KLINE_MIN = 5;//s k线图最小刷新时间
	public static int G_REFRESHTIME_RANK = 5;
	public static int G_REFRESHTIME_RANK_MIN = 5;
	public static int G_REFRESHTIME_HOME = 15;

	public static final int G_PLATFORM_ID = 3;
	public static final int G_ADS_INTERVAL = 5000;
	public static long G_HTTPKEY = 0;
	public static int G_ZIPSIGN = 0;
	
	public static final int G_WARNING_HEARTTIME = 45;// 心跳时间
	public static final int G_WARNING_HTTP_HEARTTIME = 300; // HTTP心跳
	public static byte START_FLAG = 123;
	public static byte END_FLAG = 125;
	public static byte OTHER_FLAG = ':';
	public static int STRUCT_LENGTH_INT = 1;
	public static int STRUCT_LENGTH_SHORT = 0;
	public static byte START_WARNING_FLAG = 0;
	public static int WARNING_PUBLIC_ID = 0;//公共股票的登录ID
	public static int WARNING_MINE_ID = 0;//自选股票的登录ID
	public static int sMineStockInfoFlag = 1;//配置标志
	public static int sWarnSubExtend = 0;	//是否支持预警/公告自选股扩展。如果配置推送那么不支持公共
	public static int mineStockPushFlag = 1;
	public static int sUnReadMessNum = 0; //最新消息未读数
	public static int sUnReadMineMessNum = 0; //自选股最新更新未读数
	public static long sWarnGetTime = 0;
	public static int sUnReadMineStockNum = 0;
	public static int sWarnMessNum = 0;//预警总数
	public static int sMessWarnId = 0;
	
	/**
	 * These are public so other code can store refresh intervals under the keys that load reads;
	 * save here does not write them.
	 */
	public static final String KEY_REFRESHTIME_MINUTE = "key_refreshtime_minute";
	public static final String KEY_REFRESHTIME_KLINE = "key_refreshtime_kline";
	public static final String KEY_REFRESHTIME_RANK = "key_refreshtime_rank";
	
	private final String KEY_HAS_LOAD_OLDDATA = "key_has_load_olddata";
	private final String KEY_HAS_REGISTED = "key_has_registed";
	private final String KEY_IS_UPGRADE_FROM_DZH = "key_is_upgrade_from_dzh";
	

	private boolean mHasLoadOldData = false;
	private boolean mIsUpgradeFromDZH = false;
	
	public static int getCacheInfoFlag(){
		return FLAG_CACHE_INFO;
	}
	
	public static int getCacheConfigFlag(){
		return FLAG_CACHE_CONFIG;
	}

	public static int getCacheAdsFlag(){
		return FLAG_CACHE_ADS;
	}

	public static int getCacheStockInfoFlag(){
		return FLAG_CACHE_STOCKINFO;
	}

	public static int getCacheRecommendFlag(){
		return FLAG_CACHE_RECOMMEND;
	}

	/**
	 * Refresh intervals are not saved here, so interval changes made in memory are lost unless
	 * they are stored elsewhere under the public keys.
	 */
	public void save(GlobalDBHelper db){
		if(db != null){
			db.setBoolean(KEY_HAS_LOAD_OLDDATA, mHasLoadOldData);
			db.setBoolean(KEY_IS_UPGRADE_FROM_DZH, mIsUpgradeFromDZH);
		}
	}
	/**
	 * Each read passes the current static value as its default; with no stored kline key, for
	 * example, G_REFRESHTIME_KLINE stays 5.
	 */
	public void load(GlobalDBHelper db){
		if(db != null){
			G_REFRESHTIME_KLINE = db.getInt(KEY_REFRESHTIME_KLINE, G_REFRESHTIME_KLINE);
			G_REFRESHTIME_MINUTE = db.getInt(KEY_REFRESHTIME_MINUTE, G_REFRESHTIME_MINUTE);
			G_REFRESHTIME_RANK = db.getInt(KEY_REFRESHTIME_RANK, G_REFRESHTIME_RANK);
			mHasLoadOldData = db.getBoolean(KEY_HAS_LOAD_OLDDATA, mHasLoadOldData);
			mIsUpgradeFromDZH = db.getBoolean(KEY_IS_UPGRADE_FROM_DZH, mIsUpgradeFromDZH);
		}
	}
	
	public boolean hasLoadOldData(){
		return this.mHasLoadOldData;
	}
	public void setHasLoadOldData(boolean hasLoadOldData){
		this.mHasLoadOldData = hasLoadOldData;
	}
	
	public boolean isUpgradeFromDZH(){
		return this.mIsUpgradeFromDZH;
	}
	public void setUpgradeFromDZH(boolean isUpgradeFromDZH){
		this.mIsUpgradeFromDZH = isUpgradeFromDZH;
	}
}
