package com.gallenia.libs.cache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 数据缓存类
 *
 */
public class Cache {
	/** 缓存数据 **/
	protected byte[] mData = null;
	/** 缓存时间戳（8位年月日+6位时分秒） **/
	protected long mTimeStamp = 0;
	/** 缓存配置 */
	protected CacheConfig mCacheConfig = null;
	/** 缓存版本号 **/
	protected int mVersion = 0;

	/**
	 * 检查缓存是否可用
	 * 
	 * @return
	 */
	public boolean isAvailable() {
		// Data counts as available only when it holds at least one byte; a null array and an empty
		// array are treated alike.
		return (mData != null && mData.length > 0);
	}

	/**
	 * 更新缓存数据
	 * 
	 * @param data 缓存数据
	 * @param version 缓存版本号
	 * @param timeStamp 缓存时间戳（年月日时分秒）
	 */
	public void update(byte[] data, int version, long timeStamp) {
		mData = data;
		mVersion = version;
		mTimeStamp = timeStamp;
	}

	/**
	 * 判断清理条件：当前数据源的版本号大于缓存的版本号
	 * 
	 * @param sourceVersion
	 * @return
	 */
	public boolean isVersionExpired(int sourceVersion) {
		// Only a strictly newer source version expires the cache; an equal or older version keeps
		// it.
		return sourceVersion > mVersion;
	}

	/**
	 * 判断清理条件：当前时间与缓存时间戳之差不小于缓存的有效期
	 * 
	 * @return
	 */
	public boolean isTimeExpired(long currentTime) {
		long availableTime = getConfig().availableTime;
		// Timestamps are yyyyMMddHHmmss numbers, not milliseconds, so both are converted to
		// seconds before subtracting; a value that cannot be read is compared as a raw number.
		// With the default availableTime of 0 the cache is always time-expired.
		long current = toSeconds(currentTime);
		long stamp = toSeconds(mTimeStamp);
		if (current == Long.MIN_VALUE || stamp == Long.MIN_VALUE) {
			return (currentTime - mTimeStamp >= availableTime);
		}
		return (current - stamp >= availableTime);
	}

	private static long toSeconds(long timeStamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setLenient(false);
		try {
			return format.parse(String.valueOf(timeStamp)).getTime() / 1000;
		} catch (ParseException e) {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * 判断是否过期（版本或时间过期）
	 * 
	 * @param sourceVersion
	 * @param currentTime
	 * @return
	 */
	public boolean isExpired(int sourceVersion, long currentTime) {
		return (isVersionExpired(sourceVersion) || isTimeExpired(currentTime));
	}

	/**
	 * 获取缓存配置
	 * 
	 * @return
	 */
	public CacheConfig getConfig() {
		if (mCacheConfig == null) {
			// Created lazily so a cache without a config still reads availableTime as 0; clear()
			// drops it, and the next call creates a fresh default.
			mCacheConfig = new CacheConfig();
		}
		return mCacheConfig;
	}

	/**
	 * 设置缓存版本号
	 * 
	 * @param serialNum 缓存版本号
	 */
	public void setVersion(int serialNum) {
		mVersion = serialNum;
	}

	/**
	 * 获取缓存版本号
	 * 
	 * @return
	 */
	public int getVersion() {
		return mVersion;
	}

	/**
	 * 设置时间戳
	 * 
	 * @param timeStamp
	 */
	public void setTimeStamp(long timeStamp) {
		this.mTimeStamp = timeStamp;
	}

	/**
	 * 获取时间戳
	 * 
	 * @return
	 */
	public long getTimeStamp() {
		return mTimeStamp;
	}

	/**
	 * 设置缓存数据
	 * 
	 * @param data
	 */
	public void setData(byte[] data) {
		this.mData = data;
	}

	/**
	 * 获取缓存数据
	 * 
	 * @return
	 */
	public byte[] getData() {
		return mData;
	}

	/**
	 * 获取缓存版本信息（版本号:时间戳）
	 * 
	 * @return
	 */
	public String getVersionFlag() {
		// Format is "version:timestamp", for example "3:20240101120000"; readVersionData splits on
		// ':' and expects exactly this order.
		return getVersion() + ":" + getTimeStamp();
	}

	/**
	 * 清除缓存信息
	 */
	public void clear() {
		mData = null;
		mTimeStamp = 0;
		mCacheConfig = null;
		mVersion = 0;
	}

	/**
	 * 从另一个缓存复制版本号和时间戳
	 * 
	 * @param cache 另一个缓存
	 */
	public void copyVersionDataFrom(Cache cache) {
		if (cache != null) {
			setTimeStamp(cache.getTimeStamp());
			setVersion(cache.getVersion());
		}
	}

	/**
	 * 复制本缓存的版本号和时间戳
	 * 
	 * @return
	 */
	public Cache copy() {
		// Only version and timestamp are copied, never data or config, so the copy serves as a
		// lightweight version record.
		Cache cache = new Cache();
		cache.setTimeStamp(getTimeStamp());
		cache.setVersion(getVersion());
		return cache;
	}

	/**
	 * 缓存配置
	 * 
	 */
	public static class CacheConfig {
		/** 有效期时间 */
		public long availableTime = 0;
	}
}
