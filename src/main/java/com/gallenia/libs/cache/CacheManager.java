/*
 * Keeps named byte caches for an Android app, both in memory and in the app's cache directory.
 * Each name owns two files: name.0 holds the text "version:timestamp" and name.1 holds the data.
 * The file cachelist.list holds the names, one per line. At startup the list and the version files
 * are read, and loadCache reads the data on first use. saveCache and clearCache change the files
 * and maps at once, but only submitSave or submitClear rewrite the list file, so one of them must
 * follow for the change to survive a restart.
 */
package com.gallenia.libs.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CacheManager {
	private static CacheManager mInstance = null;

	private Context mContext = null;
	private String mFileCacheDir = null;
	private String mCacheListFile = "cachelist.list";
	private String mCacheListPath = null;
	private List<String> mListCacheNames = new ArrayList<String>();
	/** 内存中的缓存表（缓存名称，缓存） **/
	private Map<String, Cache> mMapCaches = new HashMap<String, Cache>();
	/** 缓存版本信息表（缓存名称，仅含版本号和时间戳的缓存副本） **/
	private Map<String, Cache> mMapTempCaches = new HashMap<String, Cache>();
	private final String SUFFIX_KEY = ".0";
	private final String SUFFIX_CACHE = ".1";

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	private CacheManager(Context context) {
		mContext = context;
		initCacheManager();
	}

	/**
	 * 获取缓存管理对象实例
	 * 
	 * @param context 应用程序上下文
	 * @return
	 */
	public static CacheManager getInstance(Context context) {
		// The first call builds the shared instance, and later calls ignore the Context they pass.
		if (mInstance == null) {
			mInstance = new CacheManager(context);
		}
		return mInstance;
	}

	/**
	 * 初始化
	 */
	private void initCacheManager() {
		// 1.获取手机缓存目录
		mFileCacheDir = mContext.getCacheDir().getAbsolutePath();
		// 2.读取缓存列表文件
		mCacheListPath = mFileCacheDir + File.separator + mCacheListFile;
		// A missing or empty list file yields null, which leaves the name list and the version
		// table empty.
		byte[] byFileList = readFileData(mCacheListPath);
		if (byFileList != null && byFileList.length > 0) {
			String strList = new String(byFileList);
			// Blank rows, such as the one after the trailing newline, are skipped.
			String[] strRows = strList.split("\n");
			mListCacheNames.clear();
			for (int i = 0; i < strRows.length; i++) {
				String currentKey = strRows[i];
				if (currentKey.length() > 0) {
					//保存缓存名称
					mListCacheNames.add(currentKey);
					//获取缓存文件路径
					String currentCachePathVersion = mFileCacheDir + File.separator + strRows[i];
					//读取版本参数文件
					Cache tmpCache = new Cache();
					// Only the version and timestamp are read here. If the .0 file is missing, the
					// entry keeps version 0 and timestamp 0.
					readVersionData(tmpCache, currentCachePathVersion + SUFFIX_KEY);
					//缓存到临时列表中
					mMapTempCaches.put(currentKey, tmpCache);
				}
			}
		}
	}

	/**
	 * 保存缓存数据
	 * 
	 * @param cacheName 缓存名称
	 * @param cache 缓存数据
	 */
	public void saveCache(String cacheName, Cache cache) {
		// The stripped name keys the files and both maps, so names that differ only in stripped
		// characters share one entry.
		String newCacheName = formatKey(cacheName);
		//更新缓存名称索引表
		if (!mListCacheNames.contains(newCacheName)) {
			mListCacheNames.add(newCacheName);
		}
		//更新版本缓存文件
		String newCacheNamePathVersion = mFileCacheDir + File.separator + newCacheName + SUFFIX_KEY;
		writeFileData(newCacheNamePathVersion, cache.getVersionFlag().getBytes());
		//更新数据缓存文件
		byte[] dataCache = cache.getData();
		String newCacheNamePath = mFileCacheDir + File.separator + newCacheName + SUFFIX_CACHE;
		// When getData is null, writeFileData writes nothing, and any earlier .1 file stays on
		// disk unchanged.
		writeFileData(newCacheNamePath, dataCache);
		//保存到内存缓存表
		mMapTempCaches.put(newCacheName, cache.copy());//保存到保存缓存信息表
		mMapCaches.put(newCacheName, cache);//保存到内存缓存表
	}

	/**
	 * 根据缓存名称列表重写缓存列表文件
	 * 
	 */
	private void updateCacheListFile() {
		//1.建立新的缓存列表文件
		StringBuffer sbListCache = new StringBuffer();
		for (int i = 0; i < mListCacheNames.size(); i++) {
			String currentKey = mListCacheNames.get(i);
			// Each name ends with a newline. With no names, an empty array is written, which
			// truncates the file so that the next start finds no names.
			sbListCache.append(currentKey + "\n");
		}
		writeFileData(mCacheListPath, sbListCache.toString().getBytes());
	}

	/**
	 * 获取时间戳：年月日时分秒（yyyyMMddHHmmss）
	 * 
	 * @return
	 */
	public long getTimeStamp() {
		// Formats the local time as yyyyMMddHHmmss and parses it as a 14-digit number, the form
		// Cache.isTimeExpired reads. Pass this as currentTime.
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
	}

	/**
	 * 获取缓存Key列表
	 * 
	 * @return
	 */
	public List<String> getCacheKeys() {
		return mListCacheNames;
	}

	/**
	 * 读取缓存版本数据
	 * 
	 * @param cache 缓存
	 * @param cacheVersionDataPath 缓存版本数据文件路径
	 */
	private void readVersionData(Cache cache, String cacheVersionDataPath) {
		if (cache != null) {
			//1.读取缓存版本文件
			byte[] byCacheVersion = readFileData(cacheVersionDataPath);
			//2.处理版本文件数据
			if (byCacheVersion != null) {
				String currentVersionAndTimeStamp = new String(byCacheVersion);
				// A missing or empty file leaves the cache unchanged. Text with no ':' makes the
				// index-1 read throw, and non-numeric parts throw NumberFormatException.
				String[] strVersionAndTimeStamp = currentVersionAndTimeStamp.split(":");//0=版本，1=时间戳
				String strVersion = strVersionAndTimeStamp[0];
				String strTimeStamp = strVersionAndTimeStamp[1];
				cache.setVersion(Integer.parseInt(strVersion));
				cache.setTimeStamp(Long.parseLong(strTimeStamp));
			}
		}
	}

	/**
	 * 清除一个缓存
	 * 
	 * @param cacheName 缓存名称
	 */
	public void clearCache(String cacheName) {
		String newCacheName = formatKey(cacheName);
		//清除内存中的缓存
		if (mMapCaches.containsKey(newCacheName)) {
			Cache cache = mMapCaches.get(newCacheName);
			if (cache != null) {
				// The held object is emptied too, so a caller still holding it sees null data and
				// version 0.
				cache.clear();
			}
		}
		String cacheNameFilePath = mFileCacheDir + File.separator + newCacheName;
		String cacheNameVersionFilePath = cacheNameFilePath + SUFFIX_KEY;
		File versionFile = new File(cacheNameVersionFilePath);
		if (versionFile.exists()) {
			versionFile.delete();
		}
		String cacheNameDataFilePath = cacheNameFilePath + SUFFIX_CACHE;
		File dataFile = new File(cacheNameDataFilePath);
		if (dataFile.exists()) {
			dataFile.delete();
		}
		//清除临时缓存表
		mMapTempCaches.remove(newCacheName);
		//清除缓存表名称索引
		mMapCaches.remove(newCacheName);
		// The list file is not rewritten here; submitClear persists the removal.
		mListCacheNames.remove(newCacheName);
	}

	/**
	 * 提交保存
	 */
	public void submitSave() {
		// Both submit methods only rewrite the list file from the current names, because the files
		// and maps were already changed.
		updateCacheListFile();
	}

	/**
	 * 提交清除
	 */
	public void submitClear() {
		updateCacheListFile();
	}

	/**
	 * 加载缓存
	 * 
	 * @param cacheName 缓存名称
	 * @return
	 */
	public Cache loadCache(String cacheName) {
		return loadCache(cacheName, Cache.class);
	}

	/**
	 * 加载缓存
	 * 
	 * @param cacheName
	 * @return
	 */
	public Cache loadCache(String cacheName, Class<?> cacheClass) {
		Cache cache = null;
		String newCacheName = formatKey(cacheName);
		// A memory hit returns the stored object, whatever cacheClass is given.
		if (mMapCaches.containsKey(newCacheName)) {//从内存中取数据
			cache = mMapCaches.get(newCacheName);
		} else {
			// A name not in the list returns null and leaves the disk untouched.
			if (mListCacheNames.contains(newCacheName)) {
				//获取缓存目录文件路径
				String cacheFilePath = mFileCacheDir + File.separator + newCacheName;
				//创建缓存实例
				try {
					// cacheClass needs a no-argument constructor that newInstance can reach, and
					// it must extend Cache, or else the cast throws a ClassCastException that is
					// not caught.
					cache = (Cache) cacheClass.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
					cache = null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					cache = null;
				}
				// If instantiation fails, the name is dropped and the list file is rewritten at
				// once, so later loads return null. The files on disk are not deleted.
				if (cache == null) {
					mMapTempCaches.remove(newCacheName);
					mListCacheNames.remove(newCacheName);
					submitClear();
				} else {
					// Version data comes from the version table when an entry is present,
					// otherwise from the .0 file, which is then recorded in the table.
					if (mMapTempCaches.containsKey(newCacheName)) {
						Cache tmpCache = mMapTempCaches.get(newCacheName);
						if (tmpCache != null) {
							cache.copyVersionDataFrom(tmpCache);
						} else {
							readVersionData(cache, cacheFilePath + SUFFIX_KEY);
							mMapTempCaches.put(newCacheName, cache.copy());
						}
					} else {
						readVersionData(cache, cacheFilePath + SUFFIX_KEY);
						mMapTempCaches.put(newCacheName, cache.copy());
					}
					//读取缓存数据
					byte[] byCache = readFileData(cacheFilePath + SUFFIX_CACHE);
					cache.setData(byCache);
					//保存到内存
					mMapCaches.put(newCacheName, cache);
				}
			}
		}
		return cache;
	}

	/**
	 * 清除所有缓存
	 */
	public void clearCaches() {
		// clearCache 会从名称列表中移除，故遍历副本
		for (String cacheName : new ArrayList<String>(mListCacheNames)) {
			clearCache(cacheName);
		}
		// The list file is left as it is; submitClear writes the empty list.
		mListCacheNames.clear();
		mMapCaches.clear();//清除内存中的缓存信息
		mMapTempCaches.clear();//清除临时缓存表
	}

	/**
	 * 清除过期缓存
	 */
	public void clearTimeExpiredCaches(long nowTime) {
		// Only caches already in memory are checked, so names never loaded stay on disk. The
		// entries are copied because clearCache removes from mMapCaches during the loop.
		List<Entry<String, Cache>> caches = new ArrayList<Entry<String, Cache>>(mMapCaches.entrySet());
		for (Entry<String, Cache> entry : caches) {
			Cache currentCache = entry.getValue();
			String key = entry.getKey();
			// With the default availableTime of 0, any cache whose stamp is not later than nowTime
			// is removed.
			if (currentCache.isTimeExpired(nowTime)) {
				clearCache(key);
			}
		}
	}

	/**
	 * 清除过期缓存
	 */
	public void clearVersionExpiredCaches(int sourceVersion) {
		List<Entry<String, Cache>> caches = new ArrayList<Entry<String, Cache>>(mMapCaches.entrySet());
		for (Entry<String, Cache> entry : caches) {
			Cache currentCache = entry.getValue();
			String key = entry.getKey();
			// A cache is removed only when sourceVersion is greater than its version; an equal
			// version keeps it.
			if (currentCache.isVersionExpired(sourceVersion)) {
				clearCache(key);
			}
		}
	}

	/**
	 * 清除过期缓存
	 * 
	 * @param sourceVersion 资源版本
	 * @param nowTime 当前时间
	 */
	public void clearExpiredCaches(int sourceVersion, long nowTime) {
		List<Entry<String, Cache>> caches = new ArrayList<Entry<String, Cache>>(mMapCaches.entrySet());
		for (Entry<String, Cache> entry : caches) {
			Cache currentCache = entry.getValue();
			String key = entry.getKey();
			// The cache is removed when either the version test or the time test reports it
			// expired.
			if (currentCache.isExpired(sourceVersion, nowTime)) {
				clearCache(key);
			}
		}
	}

	/**
	 * 检查版本是否过期
	 * 
	 * @param cacheName 缓存名称
	 * @param sourceVersion 数据源版本
	 * @return
	 */
	public boolean isVersionExpired(String cacheName, int sourceVersion) {
		// Looks in the version table, so it also covers names that are listed but not yet loaded.
		// The name is used as given, without formatKey. An unknown name counts as expired.
		if (mMapTempCaches.containsKey(cacheName)) {
			Cache cache = mMapTempCaches.get(cacheName);
			if (cache != null) {
				return cache.isVersionExpired(sourceVersion);
			}
		}
		return true;
	}

	/**
	 * 检查时间是否过期
	 * 
	 * @param cacheName 缓存名称
	 * @param currentTime 当前时间
	 * @return
	 */
	public boolean isTimeExpired(String cacheName, long currentTime) {
		// An unknown name counts as expired, as in isVersionExpired.
		if (mMapTempCaches.containsKey(cacheName)) {
			Cache cache = mMapTempCaches.get(cacheName);
			if (cache != null) {
				return cache.isTimeExpired(currentTime);
			}
		}
		return true;
	}

	/**
	 * 格式化缓存名称，使之不可包含特殊文件名称字符
	 * 
	 * @param cacheName 缓存名称
	 * @return
	 */
	private String formatKey(String cacheName){
		if (cacheName == null) {
			return null;
		}
		// Strips the characters : / ? & = and -, so "a/b?c=1" becomes "abc1".
		return cacheName.replaceAll("[:/?&=-]", "");
	}

	/** 读取文件数据 */
	private byte[] readFileData(String pathName) {
		FileInputStream inputFile = null;
		try {
			inputFile = new FileInputStream(pathName);
			// The value of available() is taken as the file size and read with a single read call.
			// A zero length, a missing file or an I/O error all return null.
			int length = inputFile.available();
			if (length > 0) {
				byte[] data = new byte[length];
				inputFile.read(data);
				return data;
			} else {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputFile != null) {
				try {
					inputFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/** 写入文件数据 */
	private void writeFileData(File file, byte[] data) {
		// Null data writes nothing and keeps any existing file, while an empty array truncates it.
		if (data == null)
			return;
		FileOutputStream fos = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 写入文件数据 */
	private void writeFileData(String pathName, byte[] data) {
		File fileCacheFile = new File(pathName);
		writeFileData(fileCacheFile, data);
	}

}
