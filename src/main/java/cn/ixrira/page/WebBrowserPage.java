/*
 * Shows a web address in a JavaScript-enabled WebView, with a title bar, an optional loading bar
 * and two script bridges. receiveData stores the address, title and progress flag from the bundle.
 * initData loads the stored address through loadUrl, which posts the load to the view's queue. The
 * back key walks the web history before it falls through to the page's default handling.
 */
package cn.ixrira.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.ixrira.page.hall.ChargeJsInterface;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;

/**
 * 网页浏览页：显示key_url的网页，标题为key_title，key_showprogress决定是否显示加载进度。
 * 网页可通过ShareJsInterface分享，通过ChargeJsInterface（掌厅业务）关闭本页或打开地址（本券商网站的地址带业务账号），后退键先回退网页历史。
 */
public class WebBrowserPage extends PageImpl {
	/**
	 * Bundle keys read by receiveData; a key that is absent leaves its field at the value it
	 * already has.
	 */
	public static final String EXTRA_KEY_URL = "key_url";
	public static final String EXTRA_KEY_TITLE = "key_title";
	public static final String EXTRA_KEY_SHOWPROGRESS = "key_showprogress";

	private WebView mWebView = null;
	private ProgressBar mProgressBar = null;
	private String mUrl = null;
	private String mTitle = "";
	private boolean mShowProgress = true;

	@Override
	protected void initPage() {
		mProgressBar = (ProgressBar) findViewById(R.id.webbrowser_pb);
		mWebView = (WebView) findViewById(R.id.webbrowser_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach the two bridges by the names given here, "share" and "charge". The
		// share bridge gets mTitle as it stands when initPage runs.
		mWebView.addJavascriptInterface(new ShareJsInterface(this, getContext(), mTitle), "share");
		mWebView.addJavascriptInterface(new ChargeJsInterface(this), "charge");
		// Setting a plain WebViewClient makes followed links load inside this WebView rather than
		// being handed to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				// The bar is shown only while loading is under 100 and the flag is set. For
				// example, progress 60 shows the bar at 60, and 100 hides it.
				mProgressBar.setVisibility(mShowProgress && newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		bindBar(R.id.main_titlebar);
	}

	@Override
	protected void initData() {
		// With no address received, nothing is loaded.
		if (mUrl != null) {
			loadUrl(mUrl);
		}
	}

	@Override
	protected void receiveData(Bundle data) {
		if (data != null) {
			mUrl = data.getString(EXTRA_KEY_URL, mUrl);
			mTitle = data.getString(EXTRA_KEY_TITLE, mTitle);
			mShowProgress = data.getBoolean(EXTRA_KEY_SHOWPROGRESS, mShowProgress);
		}
	}

	/** 在界面线程中加载网址 */
	public void loadUrl(final String url) {
		// Before initPage has found the view, the call does nothing.
		if (mWebView != null) {
			// Posting puts the load on the view's own thread, so the bridges can call this from
			// the script thread.
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(url);
				}
			});
		}
	}

	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		// Item id 0 is the back image and id 1 is the title text. onPageBarMenuItemSelected closes
		// the page for id 0 only.
		BarMenuImgItem backItem = new BarMenuImgItem(0, R.drawable.btn_back);
		backItem.setItemPosition("left");
		menu.addItem(backItem);
		BarMenuTextItem titleItem = new BarMenuTextItem(1, mTitle);
		titleItem.setItemPosition("center");
		menu.addItem(titleItem);
		return true;
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		if (menuItem.getItemId() == 0) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back a web page while there is history; otherwise the page's default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
