/*
 * Caches HTTP responses in one SQLite table keyed by URL, together with the Last-Modified and ETag
 * values that a later conditional request can send. One instance per process is built on the
 * application context. Every read and write method is synchronized on that instance, so queries
 * and updates from different threads run one at a time. Callers choose between insertURL and
 * updateURL themselves, for example by checking existURL first.
 */
package com.gallenia.libs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallenia.libs.http.URLModel;

/**
 * HTTP应答的SQLite缓存：按URL保存Last-Modified、ETag和应答数据
 */
public class GalDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "galdb.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_URL = "url_cache";
	private static final String COL_URL = "url";
	private static final String COL_LASTMODIFIED = "last_modified";
	private static final String COL_ETAG = "etag";
	private static final String COL_DATA = "data";

	/**
	 * This single shared instance is created lazily under the class lock in getInstance.
	 */
	private static GalDBHelper mInstance = null;

	private GalDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 获取实例（以应用上下文创建）
	 */
	public static synchronized GalDBHelper getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept so the helper never holds on to an activity.
			mInstance = new GalDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + TABLE_URL + " (" + COL_URL + " text primary key, "
				+ COL_LASTMODIFIED + " text, " + COL_ETAG + " text, " + COL_DATA + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the cache table and recreates it empty, so every cached entry
		// is lost on upgrade.
		db.execSQL("drop table if exists " + TABLE_URL);
		onCreate(db);
	}

	/**
	 * 是否有该URL的缓存记录
	 */
	public synchronized boolean existURL(String url) {
		Cursor cursor = getReadableDatabase().query(TABLE_URL, new String[] { COL_URL },
				COL_URL + "=?", new String[] { url }, null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 读取该URL的缓存记录，没有时返回null
	 */
	public synchronized URLModel getURL(String url) {
		Cursor cursor = getReadableDatabase().query(TABLE_URL,
				new String[] { COL_URL, COL_LASTMODIFIED, COL_ETAG, COL_DATA },
				COL_URL + "=?", new String[] { url }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			URLModel urlModel = new URLModel();
			urlModel.setUrl(cursor.getString(0));
			urlModel.setLastModified(cursor.getString(1));
			urlModel.setETag(cursor.getString(2));
			urlModel.setData(cursor.getString(3));
			return urlModel;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 新增缓存记录
	 */
	public synchronized long insertURL(URLModel urlModel) {
		// Returns the new row id, or -1 when the insert fails; that includes the case where the
		// URL already has a row, because url is the primary key.
		return getWritableDatabase().insert(TABLE_URL, null, toValues(urlModel));
	}

	/**
	 * 按URL更新缓存记录
	 */
	public synchronized int updateURL(URLModel urlModel) {
		// Returns the number of rows changed; 0 means no row has this URL yet.
		return getWritableDatabase().update(TABLE_URL, toValues(urlModel), COL_URL + "=?",
				new String[] { urlModel.getUrl() });
	}

	/**
	 * 清除全部缓存记录
	 */
	public synchronized void clear() {
		getWritableDatabase().delete(TABLE_URL, null, null);
	}

	/**
	 * Maps all four model fields to their columns; a null field is stored as NULL.
	 */
	private ContentValues toValues(URLModel urlModel) {
		ContentValues values = new ContentValues();
		values.put(COL_URL, urlModel.getUrl());
		values.put(COL_LASTMODIFIED, urlModel.getLastModified());
		values.put(COL_ETAG, urlModel.getETag());
		values.put(COL_DATA, urlModel.getData());
		return values;
	}
}
