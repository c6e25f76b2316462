/*
 * Base settings shared by request models: a bit mask of cache targets, a delay and a repeat count.
 * Each cache constant is a single bit that callers OR together in setCacheType, and each
 * isXxxCache test checks one bit, so one model can be cached in several places.
 */
package com.gallenia.libs.network.model;

public abstract class AbstractModel {
	
	public static final int CACHE_TYPE_NONE    = 0x0000;
	/**
	 * 表示缓存到文件
	 */
	public static final int CACHE_TYPE_FILE    = 0x0001;
	/**
	 * 表示缓存到内存
	 */
	public static final int CACHE_TYPE_MEMORY  = 0x0002;
	/**
	 * 表示缓存到Http
	 */
	public static final int CACHE_TYPE_HTTP    = 0x0004;
	/**
	 * 表示缓存到Database
	 */
	public static final int CACHE_TYPE_DB      = 0x0008;
	
	/**
	 * Mask of CACHE_TYPE_* bits. For example, FILE|MEMORY is 0x0003, for which isFileCache and
	 * isMemoryCache are true and isHttpCache is false.
	 */
	protected int  mCacheType  = CACHE_TYPE_NONE;
	/**
	 * delayed time
	 */
	protected int  mDelayedTime = 0;
	/**
	 * repeated times
	 */
	protected int  mRepeatTimes = 0;
	
	public boolean isMemoryCache() {
		return ((mCacheType & CACHE_TYPE_MEMORY) ==  CACHE_TYPE_MEMORY);
	}
	/**
	 * 是否支持文件缓存
	 * @return	true:支持 false:不支持
	 */
	public boolean isFileCache() {
		return ((mCacheType & CACHE_TYPE_FILE) == CACHE_TYPE_FILE);
	}
	
	public boolean isHttpCache() {
		return ((mCacheType & CACHE_TYPE_HTTP) == CACHE_TYPE_HTTP);
	}
	
	public boolean isDBCache() {
		return ((mCacheType & CACHE_TYPE_DB) == CACHE_TYPE_DB);
	}
	
	public void setCacheType(int inCacheType) {
		this.mCacheType = inCacheType;
	}
	
	public int getCacheType() {
		return this.mCacheType;
	}
	
	/**
	 * True when any bit of the argument is set in the mask, so FILE|DB matches if either is
	 * enabled. Passing CACHE_TYPE_NONE always gives false.
	 */
	public boolean hasCacheType(int inCacheType) {
		return ((mCacheType & inCacheType) != CACHE_TYPE_NONE);
	}
	
	public void setDelayedTime(int inDelayedTime) {
		this.mDelayedTime = inDelayedTime;
	}
	
	public int getDelayedTime() {
		return this.mDelayedTime;
	}
	
	public void setRepeatTimes(int inRepeatTimes){
		this.mRepeatTimes = inRepeatTimes;
	}
	
	public int getRepeatTimes(){
		return this.mRepeatTimes;
	}
	
	/**
	 * 获取数据的CacheKey
	 * @return
	 */
	public String getCacheKey(){
		// Built from the runtime class's simple name and the mask, so instances of one class with
		// equal masks share a key. Subclasses append their own fields.
		StringBuilder cacheKey = new StringBuilder(this.getClass().getSimpleName());
		cacheKey.append(":cachetype -> ").append(getCacheType());
		return cacheKey.toString();
	}
}
