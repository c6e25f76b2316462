/*
 * Holds a context and an ActivityHelper built from it; the constructor casts the context to
 * Activity, so any other Context throws ClassCastException.
 */
package com.torvora.app.sjkh.util;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

public class FileUploadManager {

	private static String TAG = "FileUploadUtil";

	private static AsyncHttpClient client = new AsyncHttpClient();

	private Context context;
	private ActivityHelper helper;

	@SuppressWarnings("unused")
	private short uploadType = 0;

	public FileUploadManager(Context context) {
		super();
		this.context = context;
		helper = new ActivityHelper((Activity) this.context);
	}
}
