/*
 * A separate SQLiteException subtype, built with or without a message, that callers can catch on
 * its own.
 */
package com.gallenia.libs.db;

import android.database.sqlite.SQLiteException;

public class SQLiteAssetException extends SQLiteException {
	private static final long serialVersionUID = -4282115925733177109L;

	public SQLiteAssetException() {
		super();
	}

	public SQLiteAssetException(String error) {
		super(error);
	}

}
