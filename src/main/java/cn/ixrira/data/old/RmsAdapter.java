/*
 * Wraps one SQLite database as a process-wide singleton with three uses. A key/value table is
 * upserted by key through the put overloads and read back by the get methods. A read-marks table
 * records which news items were read. A lottery table is queried by game type. Each read or write
 * method stores the handle it uses in the shared db field, and the get methods and lotteryExist
 * keep their cursor in the shared cursor field, so close() reaches only the last ones used. Arrays
 * are flattened into one text value with '|' between items and a trailing '$', and getStringArray
 * and getBoolArray split them back.
 */
package cn.ixrira.data.old;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ixrira.SecurityHome;

import java.util.Vector;

public class RmsAdapter {

	/**
	 * Every handle comes from this helper, except the one passed into cleanExpiredRecord.
	 */
	private DatabaseHelper mDbHelper;
	private static final String DATABASE_NAME = "DAZHIHUI";
	/**
	 * onUpgrade keys on this number: version 2 is the one that has the read-marks and lottery
	 * tables.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "dzh_table";
	/**
	 * Column holding the lookup key for every put and get; FIELD_TEXT2 holds the value, whatever
	 * its Java type.
	 */
	public static final String FIELD_TEXT = "key";
	public static final String FIELD_TEXT2 = "data";
	public static final String FIELD_id = "_id";

	public static final String LOTTERY_TABLE = "lottery";
	public static final String LOTTERY_ID = "_id";
	public static final String GAMETYPE = "gametype";
	public static final String PLAYTYPE = "playtype";
	public static final String NUMBER = "number";
	public static final String AMOUNT = "amount";

	/**
	 * Last handle used by any read or write method; close() closes it.
	 */
	private SQLiteDatabase db;

	/**
	 * Cursor shared by the get methods and lotteryExist; each of them closes it before returning.
	 */
	private Cursor cursor;

	private Context mContext;

	/** Database creation sql statement */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ " (" + FIELD_id + " integer primary key autoincrement, "
			+ FIELD_TEXT + " text not null, " + FIELD_TEXT2 + " text not null"
			+ ");";
	
	/**
	 * Type and time are integers and the item id is text, with no uniqueness constraint, so
	 * markItemRead does its own update-then-insert.
	 */
	private static final String CREATE_NEWS_READ_MARK = "create table "
			+ NewsReadMarkEntry.TABLE_NAME 
			+ " ("+ NewsReadMarkEntry._ID + " integer primary key autoincrement, "
			+ NewsReadMarkEntry.TYPE + " integer, "
			+ NewsReadMarkEntry.ITEM_ID + " text, "
			+ NewsReadMarkEntry.TIME + " integer );"; 
	
	/**
	 * Unlike the other two statements this one uses IF NOT EXISTS, so running it when the table
	 * already exists does nothing.
	 */
	private static final String CREATE_NUM_LOTTERY_TABLE = "create table IF NOT EXISTS " + LOTTERY_TABLE
			+ "(" + LOTTERY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ GAMETYPE + " INTEGER NOT NULL, "
			+ PLAYTYPE + " TEXT NOT NULL, "
			+ NUMBER + " TEXT NOT NULL, "
			+ AMOUNT + " INTEGER NOT NULL)";
	private static RmsAdapter _instance = null;

	/**
	 * Lazily builds the single instance from the application context of SecurityHome.mInstance,
	 * which must already be set on the first call. It is synchronized so two first callers cannot
	 * build two instances.
	 */
	public static synchronized RmsAdapter get() {
		if (RmsAdapter._instance == null) {
			RmsAdapter._instance = new RmsAdapter(SecurityHome.mInstance
					.getApplicationContext());
		}

		return RmsAdapter._instance;
	}

	/**
	 * Building the helper does not open the file. The first getReadableDatabase or
	 * getWritableDatabase call does, and that is when onCreate or onUpgrade runs.
	 */
	private RmsAdapter(Context context) {
		mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
	}

	
	/**
	 * 清除已读新闻超过声明的最大值的记录，只保留读过的新记录
	 * @param writableDb 读写数据库
	 * @param type 新闻类型
	 */
	public void cleanExpiredRecord(SQLiteDatabase writableDb,int type){
		// Stores the caller's handle in the shared field, so a later close() closes it too;
		// markItemRead passes its own writable handle and closes it right after.
		db = writableDb;
		// Counts this type's rows by fetching all of them and reading the row count.
		Cursor cursor = db.query(NewsReadMarkEntry.TABLE_NAME,null , 
				NewsReadMarkEntry.TYPE +" =?", 
				new String[] {String.valueOf(type)}, null, null, null);
		if(cursor!=null){
			int count = cursor.getCount();
			cursor.close();
			// Example: with 305 rows of type 1, the delete keeps the 300 with the largest time and
			// removes the other 5; at 300 or fewer nothing runs.
			if(count>NewsReadMarkEntry.MAX_COUNT_PER_TYPE){
				String sql = "DELETE FROM " + NewsReadMarkEntry.TABLE_NAME + " WHERE "+NewsReadMarkEntry.TYPE+" = " +type
						+ " and " + NewsReadMarkEntry._ID + " NOT IN  (SELECT " + NewsReadMarkEntry._ID +" FROM "
						+ NewsReadMarkEntry.TABLE_NAME + " where "+NewsReadMarkEntry.TYPE+" = " +type;
				sql = sql + " ORDER BY " + NewsReadMarkEntry.TIME + " DESC LIMIT "+NewsReadMarkEntry.MAX_COUNT_PER_TYPE+")";
				
				db.execSQL(sql);
			}
		}
	}

	/**
	 * 是否已阅读过
	 * @param type 新闻类型
	 * @param itemId 新闻id
	 * @return
	 */
	public boolean queryIsRead(int type,String itemId){
		// True when at least one row matches both type and item id; the readable handle is left
		// open.
		String where = NewsReadMarkEntry.TYPE +" = ? and " 
				+ NewsReadMarkEntry.ITEM_ID + " = ?";
		String[] whereValue = { String.valueOf(type),itemId };
		db = mDbHelper.getReadableDatabase();
		Cursor c = db.query(NewsReadMarkEntry.TABLE_NAME, null,
				where, whereValue, null, null, null, null);
		boolean result = false;
		if (c != null) {
			c.moveToFirst();
			int putlong = c.getCount();
			c.close();
			if (putlong > 0)
				result = true;
		}
		return result;
	}
	/**
	 * 把指定type，id的文章标记为已阅读
	 * @param type 文章类别
	 * @param itemId 文章id
	 */
	public void markItemRead(int type,String itemId,int time){
				
		ContentValues cv = new ContentValues();
		cv.put(NewsReadMarkEntry.TYPE, type);	
		cv.put(NewsReadMarkEntry.ITEM_ID, itemId);
		cv.put(NewsReadMarkEntry.TIME, time);
		db = mDbHelper.getWritableDatabase();
		// The update matches on item id alone, whatever the type, so an id already present under
		// another type has that row rewritten with the new type and time instead of getting a
		// second row.
		int updateLine = db.update(NewsReadMarkEntry.TABLE_NAME, cv,
				NewsReadMarkEntry.ITEM_ID + "=?" , new String[]{itemId});
			// Inserts only when no row was updated, so each item id keeps one row. The clean-up
			// then trims this type back to 300 rows before the handle is closed.
			if (updateLine == 0)
				db.insert(NewsReadMarkEntry.TABLE_NAME, null, cv);
			//清除过期记录
			cleanExpiredRecord(db,type);
			db.close();
	}
	
	/**
	 * Upserts raw bytes under the key: rows with this key are overwritten, and a new row is
	 * inserted only if none matched. The other put overloads follow the same steps with other
	 * value types, and none of them closes the handle.
	 */
	public void put(String text, byte[] text2) {
		
		db = mDbHelper.getWritableDatabase();
		// insert
		ContentValues cv = new ContentValues();
		String where = RmsAdapter.FIELD_TEXT + " = ?";
		String[] whereValue = { text };

		cv.put(RmsAdapter.FIELD_TEXT, text);
		cv.put(RmsAdapter.FIELD_TEXT2, text2);
			
			int updateLine = db.update(TABLE_NAME, cv,
					where, whereValue);
			if (updateLine == 0)
				db.insert(TABLE_NAME, null, cv);
		
	}
	
	/**
	 * Removes every row with this key. Any failure is printed and swallowed, so callers never see
	 * an exception.
	 */
	public  void del(String text){
		try {
			
			db = mDbHelper.getWritableDatabase();		
			
			String where = RmsAdapter.FIELD_TEXT + " = ?";
			String[] whereValue = { text };
			db.delete(TABLE_NAME,
					 where, whereValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read back with getInt or getLong; under SQLite's text column affinity, getString would
	 * return its text form.
	 */
	public void put(String text, int text2) {
		
		db = mDbHelper.getWritableDatabase();

		// insert

		ContentValues cv = new ContentValues();
		String where = RmsAdapter.FIELD_TEXT + " = ?";
		String[] whereValue = { text };

		cv.put(RmsAdapter.FIELD_TEXT, text);
		cv.put(RmsAdapter.FIELD_TEXT2, text2);
		
			
			int updateLine = db.update(TABLE_NAME, cv,
					where, whereValue);
			if (updateLine == 0)
				db.insert(TABLE_NAME, null, cv);
		
	}

	/**
	 * Pairs with getLong, which returns 0 when the key is missing.
	 */
	public void put(String text, long id) {
		db = mDbHelper.getWritableDatabase();

		// insert

		ContentValues cv = new ContentValues();
		String where = RmsAdapter.FIELD_TEXT + " = ?";
		String[] whereValue = { text };

		cv.put(RmsAdapter.FIELD_TEXT, text);
		cv.put(RmsAdapter.FIELD_TEXT2, id);

		
			int updateLine = db.update(TABLE_NAME, cv,
					where, whereValue);
			if (updateLine == 0)
				db.insert(TABLE_NAME, null, cv);
		

	}

	/**
	 * Pairs with getString, which returns null when the key is missing.
	 */
	public void put(String text, String text2) {
		db = mDbHelper.getWritableDatabase();

		// insert

		ContentValues cv = new ContentValues();
		String where = RmsAdapter.FIELD_TEXT + " = ?";
		String[] whereValue = { text };

		cv.put(RmsAdapter.FIELD_TEXT, text);
		cv.put(RmsAdapter.FIELD_TEXT2, text2);
		
			int updateLine = db.update(TABLE_NAME, cv,
					where, whereValue);
			if (updateLine == 0)
				db.insert(TABLE_NAME, null, cv);
		
	}

	/**
	 * Example: {"a","b","c"} is stored as "a|b|c$". An empty array stores an empty string. Items
	 * must avoid '|' and '$' to read back unchanged.
	 */
	public void put(String text, String[] text2) {
		db = mDbHelper.getWritableDatabase();

		StringBuffer b = new StringBuffer();
		ContentValues cv = new ContentValues();
		// 以"|"分隔，以"$"结尾
		for (int i = 0; i < text2.length; i++) {
			b.append(text2[i]);
			if (i == text2.length - 1)
				b.append("$");
			else
				b.append("|");
		}
		String data3 = b.toString();
		String where = RmsAdapter.FIELD_TEXT + " = ?";
		String[] whereValue = { text };

		cv.put(RmsAdapter.FIELD_TEXT, text);
		cv.put(RmsAdapter.FIELD_TEXT2, data3);
		
			int updateLine = db.update(TABLE_NAME, cv,
					where, whereValue);
			if (updateLine == 0)
				db.insert(TABLE_NAME, null, cv);
		

	}

	/**
	 * Each flag is written as "true" or "false", so {true,false} becomes "true|false$".
	 */
	public void put(String text, boolean[] text2) {
		db = mDbHelper.getWritableDatabase();

		StringBuffer b = new StringBuffer();
		ContentValues cv = new ContentValues();
		// 以"|"分隔，以"$"结尾
		for (int i = 0; i < text2.length; i++) {
			b.append(text2[i]);
			if (i == text2.length - 1)
				b.append("$");
			else
				b.append("|");
		}
		String data3 = b.toString();
		String where = RmsAdapter.FIELD_TEXT + " = ?";
		String[] whereValue = { text };

		cv.put(RmsAdapter.FIELD_TEXT, text);
		cv.put(RmsAdapter.FIELD_TEXT2, data3);
		
			int updateLine = db.update(TABLE_NAME, cv,
					where, whereValue);
			if (updateLine == 0)
				db.insert(TABLE_NAME, null, cv);
		

	}

	/**
	 * Returns the value from the first row with this key as text. It returns null when no row
	 * matches or any exception occurs, and closes the cursor in every case.
	 */
	public String getString(String key) {
		String data2 = null;
		try {
			String where = FIELD_TEXT + "=?";
			db = mDbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, new String[]{FIELD_id,FIELD_TEXT,FIELD_TEXT2}, where, new String[] { key }, null, null, null);

			int key1 = cursor.getColumnIndex(FIELD_TEXT);
			int data22 = cursor.getColumnIndex(FIELD_TEXT2);
			// The early return below still passes through finally, so the cursor is closed even
			// when no row matches.
			cursor.moveToFirst();
			int num2 = cursor.getCount();
			if (num2 == 0)
				return null;
			{
				int data = cursor.getInt(0);
				String data3 = cursor.getString(key1);
				data2 = cursor.getString(data22);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data2;

	}

	/**
	 * Missing keys read as 0.
	 */
	public int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * Returns def when no row matches or the read throws; otherwise returns the stored value read
	 * through the cursor as an int.
	 */
	public int getInt(String key, int def) {
		int data2 = def;
		try {
			String where = FIELD_TEXT + "=?";
			db = mDbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, new String[] {
					RmsAdapter.FIELD_id, RmsAdapter.FIELD_TEXT,
					RmsAdapter.FIELD_TEXT2 }, where, new String[] { key }, null, null, null);

			int key1 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT);
			int data22 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT2);
			cursor.moveToFirst();
			int num2 = cursor.getCount();
			if (num2 == 0)
				return def;
			{
				int data = cursor.getInt(0);
				String data3 = cursor.getString(key1);
				data2 = cursor.getInt(data22);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data2;

	}

	/**
	 * Returns 0 both for a missing key and for a failed read, so a stored 0 cannot be told apart
	 * from absence.
	 */
	public long getLong(String key) {
		long data2 = 0;
		try {
			String where = FIELD_TEXT + "=?";
			db = mDbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, new String[] {
					RmsAdapter.FIELD_id, RmsAdapter.FIELD_TEXT,
					RmsAdapter.FIELD_TEXT2 }, where, new String[] { key }, null, null, null);

			int key1 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT);
			int data22 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT2);
			cursor.moveToFirst();
			int num2 = cursor.getCount();
			if (num2 == 0)
				return 0;
			{
				int data = cursor.getInt(0);
				String data3 = cursor.getString(key1);
				data2 = cursor.getLong(data22);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data2;

	}

	/**
	 * Returns the value as a blob, as written by put(String, byte[]); returns null when absent or
	 * on error.
	 */
	public byte[] getByteArray(String key){
		byte[] data2 = null;
		try {
			String where = FIELD_TEXT + "=?";
			db = mDbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, new String[] {
					RmsAdapter.FIELD_id, RmsAdapter.FIELD_TEXT,
					RmsAdapter.FIELD_TEXT2 }, where, new String[] { key }, null, null, null);

			int key1 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT);
			int data22 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT2);
			cursor.moveToFirst();
			int num2 = cursor.getCount();
			if (num2 == 0)
				return null;
			{
				int data = cursor.getInt(0);
				String data3 = cursor.getString(key1);
				data2 = cursor.getBlob(data22);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return data2;
	}

	/**
	 * Example: "a|b$" gives {"a","b"} and "a||b$" gives {"a","","b"}; an empty array, stored as an
	 * empty string, also comes back as null.
	 */
	public String[] getStringArray(String key) {
		String data2 = null;
		String[] data = null;
		try {
			String where = FIELD_TEXT + "=?";
			db = mDbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, new String[] {
					RmsAdapter.FIELD_id, RmsAdapter.FIELD_TEXT,
					RmsAdapter.FIELD_TEXT2 }, where, new String[] { key }, null, null, null);

			int key1 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT);
			int data22 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT2);
			cursor.moveToFirst();
			int num2 = cursor.getCount();
			if (num2 == 0)
				return null;
			{
				int data1 = cursor.getInt(0);
				String data3 = cursor.getString(key1);
				data2 = cursor.getString(data22);

				Vector<String> v = new Vector<String>();
				StringBuffer b = new StringBuffer();
				// 没有"$"结尾时越界抛出异常，返回null
				for (int i = 0; data2.charAt(i) != '$'; i++) {
					if (data2.charAt(i) == '|') {
						v.addElement(b.toString());
						b = new StringBuffer();
					} else {
						b.append(data2.charAt(i));
					}
				}
				// The text after the last '|' is added once the loop meets '$', so n separators
				// give n+1 items.
				v.addElement(b.toString());
				data = new String[v.size()];
				v.toArray(data);
				return data;
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Any item other than the exact text "true" becomes false, so "true|TRUE|x$" gives
	 * {true,false,false}.
	 */
	public boolean[] getBoolArray(String key) {
		String data2 = null;
		boolean[] data = null;
		try {
			String where = FIELD_TEXT + "=?";
			db = mDbHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, new String[] {
					RmsAdapter.FIELD_id, RmsAdapter.FIELD_TEXT,
					RmsAdapter.FIELD_TEXT2 }, where, new String[] { key }, null, null, null);

			int key1 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT);
			int data22 = cursor.getColumnIndex(RmsAdapter.FIELD_TEXT2);
			cursor.moveToFirst();
			int num2 = cursor.getCount();
			if (num2 == 0)
				return null;
			{
				int data1 = cursor.getInt(0);
				String data3 = cursor.getString(key1);
				data2 = cursor.getString(data22);

				Vector<Boolean> v = new Vector<Boolean>();
				StringBuffer b = new StringBuffer();
				// 没有"$"结尾时越界抛出异常，返回null
				for (int i = 0; data2.charAt(i) != '$'; i++) {
					if (data2.charAt(i) == '|') {
						v.addElement(new Boolean(b.toString()
								.equals("true") ? true : false));
						b = new StringBuffer();
					} else {
						b.append(data2.charAt(i));
					}
				}
				v.addElement(new Boolean(
						b.toString().equals("true") ? true : false));
				data = new boolean[v.size()];
				for (int i = 0; i < v.size(); i++) {
					data[i] = v.elementAt(i).booleanValue();
				}
				return data;
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;

	}

	/**
	 * Closes whichever database handle and cursor were used last. Earlier cursors were closed by
	 * the methods that opened them.
	 */
	public void close() {
		if (db != null)
			db.close();
		if (cursor != null) {
			cursor.deactivate();
			cursor.close();
		}
	}

	/**
	 * Creates all three tables on a fresh install; onUpgrade handles existing databases.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(CREATE_NEWS_READ_MARK);
			db.execSQL(CREATE_NUM_LOTTERY_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Going from 1 to 2 only adds the read-marks and lottery tables and keeps key/value
			// data, and reaching 2 from any other version changes nothing. For any other target
			// version, the key/value table is dropped and onCreate runs again.
			if (newVersion == 2) {
				if (oldVersion == 1) {
					db.execSQL(CREATE_NEWS_READ_MARK);
					db.execSQL(CREATE_NUM_LOTTERY_TABLE);
				}
			} else {
				String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
				db.execSQL(sql);
				onCreate(db);
			}
		
		}
	}
	
	//*************************************数字彩投注记录**************************************************//
	public boolean lotteryExist(int gameType){
		// True when at least one lottery row has this game type.
		db = mDbHelper.getReadableDatabase();
		cursor = db.query(LOTTERY_TABLE, new String[]{LOTTERY_ID}, GAMETYPE+"=?", new String[]{Integer.toString(gameType)}, null, null, null);
		// The cursor is closed once its row count has been read.
		boolean exist = cursor!=null&&cursor.getCount()>0;
		if(cursor!=null){
			cursor.close();
		}
		return exist;
	}

	/**
	 * Hands out the helper's handle directly without storing it in db, so close() does not reach
	 * it and the caller owns it.
	 */
	public SQLiteDatabase getWritableDatabase(){
		return mDbHelper.getWritableDatabase();
	}
	
	public SQLiteDatabase getReadableDatabase(){
		return mDbHelper.getReadableDatabase();
	}
}
