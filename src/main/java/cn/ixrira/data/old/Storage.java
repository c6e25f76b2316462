/*
 * Reads two records that an earlier build saved into a SQLite table, opening the database
 * read-only and closing it before the constructor returns. Each record's blob is parsed with
 * DataInputStream, so counts are big-endian shorts and strings use writeUTF's length-prefixed
 * modified UTF-8.
 */
package cn.ixrira.data.old;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

/**
 * 旧版本程序保存的委托账号和安全认证手机号。
 * 旧版本把它们作为记录存放在DAZHIHUI库的dzh_table表中（与RmsAdapter同一张表，key为记录名，
 * data为字节数据）：字符串数组为short个数加上各个writeUTF字符串，二维数组为short行数加上各行的字符串数组。
 * 库或记录不存在时对应字段为null。
 */
public class Storage {
	private static final String DATABASE_NAME = "DAZHIHUI";
	private static final String TABLE_NAME = "dzh_table";

	/** 委托账号：每行依次为通道、账号、账号名称、账号类型、密码、子账号 */
	public String[][] ENTRUST_ACCOUNTS = null;
	/** 安全认证手机号 */
	public String[] MOBILE_ACCOUNT_QUANSHANG = null;

	public Storage(Context context) {
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		// A missing file means there is nothing to read; checking first avoids an open that would
		// throw.
		if (!dbFile.exists()) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			byte[] accounts = readRecord(db, "ENTRUST_ACCOUNTS");
			if (accounts != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(accounts));
				// The outer array is assigned before its rows are read, so if parsing stops midway
				// the exception is printed and the later rows stay null.
				ENTRUST_ACCOUNTS = new String[dis.readShort()][];
				for (int i = 0; i < ENTRUST_ACCOUNTS.length; i++) {
					ENTRUST_ACCOUNTS[i] = readStrings(dis);
				}
			}
			byte[] mobiles = readRecord(db, "MOBILE_ACCOUNT_QUANSHANG");
			if (mobiles != null) {
				MOBILE_ACCOUNT_QUANSHANG = readStrings(new DataInputStream(new ByteArrayInputStream(mobiles)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private byte[] readRecord(SQLiteDatabase db, String key) {
		Cursor cursor = db.query(TABLE_NAME, new String[] { "data" }, "key=?", new String[] { key }, null, null, null);
		try {
			// Takes the first row with that key; no row gives null, and the cursor is closed
			// either way.
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	private String[] readStrings(DataInputStream dis) throws Exception {
		// A negative count throws NegativeArraySizeException, which the constructor's catch
		// absorbs.
		String[] strs = new String[dis.readShort()];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = dis.readUTF();
		}
		return strs;
	}
}
