/*
 * Sends image, video and log files as POSTs and downloads files with GET, all through one static
 * AsyncHttpClient that each call reconfigures before sending. Results go back through
 * UploadCallback. Uploads report success or failure from the errorNo field of the JSON reply,
 * which may be nested under resMap. Downloads hand back the body bytes. Response handlers sit in a
 * static set until they finish. uploadType is set by the image and log helpers before they call
 * upload, and it picks the failure message.
 */
package com.torvora.app.sjkh.util;

import android.content.Context;
import android.util.Log;

import com.torvora.app.sjkh.dialog.MessageDialogUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadUtil {
	
	/**
	 * Receives results tagged IMAGE, VIDEO or TXT, a start signal of "1" from upload or "2" from
	 * uploadVideo, and download bytes together with the URL path.
	 */
	public interface UploadCallback {
		void onUploadSuccess(String fileType, String url);
		void onUploadFailure(String fileType, String url);
		void onStartUpload(String s);
		void onDownloadCompletion(byte[] resultOut, String fileName);
	}
	
	private static String TAG = "FileUploadUtil";

	/**
	 * Shared by every instance, so the timeout, cookie store and SSL factory set by the last call
	 * also apply to any request made after it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * The client's handler holds a response handler only weakly, so the ones whose answer is on
	 * its way are kept here until it comes.
	 */
	private static final Set<AsyncHttpResponseHandler> waiting = Collections
			.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	/** A response handler that stays in waiting from its request until its answer is handled. */
	public static class KeptResponseHandler extends AsyncHttpResponseHandler {
		public KeptResponseHandler() {
			waiting.add(this);
		}

		/**
		 * Runs after onSuccess or onFailure and releases the hold; a subclass that overrides
		 * onFinish must call super to leave waiting.
		 */
		@Override
		public void onFinish() {
			waiting.remove(this);
		}
	}

	/**
	 * Set to 1 by uploadImage and 2 by uploadLog, otherwise 0, and read in upload's failure
	 * handler; nothing resets it, so an instance keeps the last value.
	 */
	private short uploadType = 0;
	private UploadCallback listener;

	public FileUploadUtil(UploadCallback listener) {
		this.listener = listener;
	}

	/**
	 * Uses the library's default factory backed by the system trust store; on any exception it
	 * logs and returns null, and the callers then keep the client's current factory.
	 */
	public static SSLSocketFactory createSSLSocketFactory() {
		SSLSocketFactory sslSocketFactory = null;
		try {
			// system trust store with strict host name verification
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sslSocketFactory;
	}

	/**
	 * Gets url and passes the body bytes, or null on failure, to onDownloadCompletion together
	 * with URL.getFile, which is the path plus any query; a malformed URL leaves that path null.
	 */
	public void download(final String url) {
		String path = null;
		try {
			URL urlObj = new URL(url);
			path = urlObj.getFile();
			Log.i("FileUpload", path);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}

		// Only an all-lowercase or all-uppercase https prefix changes the SSL factory.
		if (url.startsWith("https") || url.startsWith("HTTPS")) {
			SSLSocketFactory ssl = createSSLSocketFactory();
			if (!(ssl == null)) {
				client.setSSLSocketFactory(ssl);
			}
		}

		RequestParams mparams = new RequestParams();

        // Ten seconds, and the value stays on the shared client for later requests.
        client.setTimeout(10000);
        final String b = path;
		client.get(url, mparams, new KeptResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] resultOut) {
				listener.onDownloadCompletion(resultOut,b);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures are logged and reported to the listener with a null result.
                Log.d("ERROR", "download failed: " + url, error);
                listener.onDownloadCompletion(null, b);
			}
		});
	}

	/**
	 * Posts params with the given cookies and a two-minute timeout, signals start, then reports
	 * IMAGE success with the raw reply text or failure with errorInfo.
	 */
	public void upload(String url, RequestParams params, CookieStore cookieStore) {
		if(url==null){
			Log.e(TAG, "url is nothing...");
		}
		Log.i(TAG, url);
		Log.i(TAG, "uploading...");
		if(url.startsWith("https") || url.startsWith("HTTPS")){
			SSLSocketFactory ssl = createSSLSocketFactory();
			if(!(ssl==null)){
				client.setSSLSocketFactory(ssl);
			}
		}
		HttpParams httpParams = client.getHttpClient().getParams();
		// Lets redirect chains that revisit a URL continue instead of failing as circular.
		httpParams.setParameter("http.protocol.allow-circular-redirects", true);
		client.setCookieStore(cookieStore);
		client.setTimeout(2*60000);
		
		listener.onStartUpload("1");
		client.post(url, params, new KeptResponseHandler() {
			@Override
			public void onSuccess(String content){
				// Fields may sit at top level or under resMap; a missing errorNo or unparsable
				// text throws here, leaving errorNo at -1 so the failure branch runs.
				JSONObject resMap = null;
				int errorNo = -1;
				String errorInfo = "";
				try {
					resMap = new JSONObject(content);
					if(resMap.has("resMap")){
						resMap = resMap.getJSONObject("resMap");
					}
					// fileType "0" dismisses the dialog and returns without calling the listener.
					if("0".equals(resMap.optString("fileType"))){
						MessageDialogUtil.dismiss();
						return ;
					}
					errorNo = resMap.getInt("errorNo");
				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					String theError = "";
					if(theError.equals("")){
						
					}
					MessageDialogUtil.showMessage("解析服务响应数据异常，请检查返回的数据："+content);
				}
				// For example, a reply with resMap holding errorNo 0 lands here and passes the
				// whole reply text, not the inner object, to onUploadSuccess.
				if(errorNo == 0){
					listener.onUploadSuccess("IMAGE",content);
				}else{
					if(resMap != null){
						errorInfo = resMap.optString("errorInfo");
					}
					MessageDialogUtil.showMessage("上传图片有响应："+url+"\n\t但是errorNo非零:"+errorInfo);
					listener.onUploadFailure("IMAGE",errorInfo);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// Only image uploads notify the listener; log uploads and direct calls only show
				// the two dialogs below.
				if(uploadType == 1){
					listener.onUploadFailure("IMAGE","服务器无响应，请稍后再试");
					super.onFailure(statusCode, headers, errorResponse, e);
					e.printStackTrace();
				}
				String mess="上传照片异常，服务无响应";
				switch(uploadType){
					case 1:
						mess="上传照片异常，服务无响应："+url;
						break;
					case 2:
						mess ="上传日志文件异常，服务无响应：https://logs.example/uploadlog/";
						break;
				}
				MessageDialogUtil.showMessage(mess);
				MessageDialogUtil.showMessage(e.getMessage());
			}
		});
	}

	/**
	 * Same client setup as upload but with a three-minute timeout and start signal "2"; the
	 * listener gets VIDEO with an empty string on success or a fixed text on failure.
	 */
	public void uploadVideo(String url, RequestParams params, CookieStore cookieStore) {
		Log.i(TAG, "uploading...");
		
		if (url.startsWith("https") || url.startsWith("HTTPS")) {
			SSLSocketFactory ssl = createSSLSocketFactory();
			if (!(ssl == null)) {
				client.setSSLSocketFactory(ssl);
			}
		}
		HttpParams httpParams = client.getHttpClient().getParams();
		httpParams.setParameter("http.protocol.allow-circular-redirects", true);
		client.setCookieStore(cookieStore);
		client.setTimeout(3 * 60000);
		
		listener.onStartUpload("2");
		client.post(url, params, new KeptResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = new JSONObject(content);
					JSONObject resMap = null;
					if(json.has("resMap")){
						resMap = json.getJSONObject("resMap");
					}else{
						resMap = json;
					}
					int errorNo = resMap.getInt("errorNo");
					String errorMsg = resMap.optString("errorInfo");
					if (errorNo == 0) {
						listener.onUploadSuccess("VIDEO","");
					} else {
						listener.onUploadFailure("VIDEO","上传失败，请稍后重试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onUploadFailure("VIDEO","解析服务响应数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// The network failure text includes the exception message.
				listener.onUploadFailure("VIDEO","上传失败，请检查网络\n" + e.getMessage());
			}
		});
	}

	/**
	 * Sends the file as myFiles with picType. A missing file calls onUploadFailure, and then the
	 * request is still posted with the remaining params.
	 */
	public void uploadImage(String url, File file, String picType, CookieStore cookieStore) {
		uploadType = 1;
		RequestParams params = new RequestParams();
		try {
			params.put("myFiles", file);
		} catch (FileNotFoundException e) {
			listener.onUploadFailure("IMAGE","文件不存在");
			e.printStackTrace();
		}
		params.put("picType", picType);
		upload(url, params, cookieStore);
	}
	public void uploadImage(String url, File file, String picType, CookieStore cookieStore, String bizStr) {
		uploadType = 1;
		RequestParams params = new RequestParams();
		try {
			params.put("myFiles", file);
		} catch (FileNotFoundException e) {
			listener.onUploadFailure("IMAGE","文件不存在");
			e.printStackTrace();
		}
		// bizStr is added only when it is non-null and non-empty.
		if(null!=bizStr&&!"".equals(bizStr)){
			params.put("bizStr", bizStr);
		}
		params.put("picType", picType);
		upload(url, params, cookieStore);
	}

	/**
	 * Posts the log file with the mobile value to a fixed log endpoint; type 2 selects the log
	 * failure message, and no cookie store is passed.
	 */
	public void uploadLog(File file, String mobile) {
		uploadType = 2;
		String logUrl = "https://logs.example/uploadlog/";
		RequestParams params = new RequestParams();
		try {
			params.put("myFiles", file);
		} catch (FileNotFoundException e) {
			listener.onUploadFailure("TXT","文件不存在");
			e.printStackTrace();
		}
		params.put("mobile", mobile);

		upload(logUrl, params, null);
	}

	/**
	 * Adds one cookie for each name=value pair in the semicolon-separated string, each with the
	 * given domain and path, version 0 and an expiry five minutes from now. A null string adds
	 * nothing. A pair with no value is skipped, so "a=" gives no cookie. Text after a second '='
	 * is dropped, so "a=b=c" stores a=b. A space after ';' stays in the name.
	 */
	public static CookieStore createCookieStore(Context context, String domain, String path, String cookies) {
		CookieStore cookieStore = new PersistentCookieStore(context);
		if (cookies != null) {
			String pairs[] = cookies.split(";");
			if (pairs != null) {
				for (String pair : pairs) {
					if (pair != null) {
						String keyValue[] = pair.split("=");
						if (keyValue != null && keyValue.length > 1) {
							BasicClientCookie cookie = new BasicClientCookie(keyValue[0], keyValue[1]);
							cookie.setDomain(domain);
							cookie.setPath(path);
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.MINUTE, 5);
							cookie.setExpiryDate(cal.getTime());
							cookie.setVersion(0);
							cookieStore.addCookie(cookie);
						}
					}
				}
			}
		}

		return cookieStore;
	}
}
