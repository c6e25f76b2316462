/*
 * Runs each upload on the IntentService's worker thread, one intent after another, with a blocking
 * SyncHttpClient that has a three-minute timeout and a cookie store built from the intent's cookie
 * extras. The file is cut into 256 KB blocks that are read and posted in order. Each taken block
 * returns a filePath, and the one from the last block is what the notify request sends as
 * videoPath. The field answer is shared state: the response handler fills it during the post, and
 * sendBlock reads it after the post returns.
 */
package com.torvora.app.sjkh.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.torvora.app.sjkh.util.FileUploadUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the verification video in the background, block by block (fileName, blockIndex,
 * blockCount and the block as myFiles) to uploadBlockUrl, and then tells notifyUrl the address
 * the server stored the video under. A block that fails is sent again once.
 */
public class BlockUploadService extends IntentService {

	private static final String TAG = "BlockUploadService";
	private static final int BLOCK_SIZE = 256 * 1024;

	/**
	 * Set by Answer only on success; sendBlock clears it before each post, so a failed post leaves
	 * it null.
	 */
	private String answer;

	public BlockUploadService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra("filePath"));
		String url = intent.getStringExtra("uploadBlockUrl");
		String notifyUrl = intent.getStringExtra("notifyUrl");
		SyncHttpClient client = new SyncHttpClient();
		client.setCookieStore(FileUploadUtil.createCookieStore(this, intent.getStringExtra("cookieDomain"), "/",
				intent.getStringExtra("cookiestr")));
		client.setTimeout(3 * 60000);
		// Rounds up: a 600 KB file of 614400 bytes gives (614400 + 262143) / 262144 = 3 blocks,
		// and an empty file still gives one.
		int count = (int) Math.max(1, (file.length() + BLOCK_SIZE - 1) / BLOCK_SIZE);
		String address = null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				for (int i = 0; i < count; i++) {
					// Every block is full except the last: in that example the third is 614400 - 2
					// * 262144 = 90112 bytes.
					byte[] block = new byte[(int) Math.min(BLOCK_SIZE, file.length() - (long) i * BLOCK_SIZE)];
					int read = 0;
					while (read < block.length) {
						read += in.read(block, read, block.length - read);
					}
					address = sendBlock(client, url, file.getName(), i, count, block);
					if (address == null) {
						// A block is tried once more with the same bytes; a second failure ends
						// the whole upload with no notify request.
						address = sendBlock(client, url, file.getName(), i, count, block);
					}
					if (address == null) {
						Log.e(TAG, "block " + i + " of " + file + " not uploaded");
						return;
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + file, e);
			return;
		}
		if (notifyUrl != null && !"".equals(notifyUrl)) {
			RequestParams params = new RequestParams();
			params.put("videoPath", address);
			client.post(notifyUrl, params, new Answer());
		}
	}

	/**
	 * Returns the address the server gave for the file, or null when the block was not taken.
	 */
	private String sendBlock(SyncHttpClient client, String url, String name, int index, int count, byte[] block) {
		RequestParams params = new RequestParams();
		params.put("fileName", name);
		params.put("blockIndex", "" + index);
		params.put("blockCount", "" + count);
		params.put("myFiles", new ByteArrayInputStream(block), name);
		answer = null;
		client.post(url, params, new Answer());
		if (answer == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(answer);
			// Only errorNo 0 counts as taken; a missing errorNo or an answer that is not JSON
			// lands in the catch and also gives null.
			return json.getInt("errorNo") == 0 ? json.optString("filePath") : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private class Answer extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] body) {
			answer = body == null ? "" : new String(body);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
			Log.e(TAG, "upload answer " + statusCode, error);
		}
	}
}
