/*
 * Posts form parameters with a client shared by every instance and turns the answer into one of
 * the listener's two calls. A JSON answer, or its resMap object when present, is judged by
 * errorNo; a parse error or an HTTP failure gives onFailure a fixed text instead.
 */
package com.torvora.app.sjkh.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request to the account-opening server and tells the listener whether the server's
 * answer carries errorNo 0: onSuccess gets the whole answer, onFailure the server's errorInfo.
 */
public class AuthRequestHelper {

	public interface AuthListener {
		void onSuccess(String response);
		void onFailure(String response);
	}

	/**
	 * Static, so a cookie store set by one request stays on the client for every later request
	 * that passes null.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private AuthListener listener;

	public AuthRequestHelper(AuthListener listener) {
		this.listener = listener;
	}

	public static CookieStore createCookieStore(Context context, String domain, String path, String cookies) {
		return FileUploadUtil.createCookieStore(context, domain, path, cookies);
	}

	public void request(String url, RequestParams params, CookieStore cookieStore) {
		if (cookieStore != null) {
			client.setCookieStore(cookieStore);
		}
		client.setTimeout(60000);
		client.post(url, params, new FileUploadUtil.KeptResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					// For {"resMap":{"errorNo":0}} the check reads the inner object, yet onSuccess
					// still gets the whole answer text.
					if (json.has("resMap")) {
						json = json.getJSONObject("resMap");
					}
					// A missing errorNo throws here, so such an answer reaches onFailure with the
					// parse-error text, not errorInfo.
					if (json.getInt("errorNo") == 0) {
						listener.onSuccess(content);
					} else {
						listener.onFailure(json.optString("errorInfo"));
					}
				} catch (JSONException e) {
					listener.onFailure("解析服务响应数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				listener.onFailure("服务器无响应，请稍后再试");
			}
		});
	}

	public void authenticate(String url, RequestParams params, CookieStore cookieStore) {
		request(url, params, cookieStore);
	}
}
