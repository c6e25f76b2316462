package cn.ixrira.page;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.hall.ChargeJsInterface;

/**
 * Bridge exposed to page JavaScript. Calls from JS arrive off the UI thread, so login is posted to
 * a Handler. That Handler is bound to the looper of the thread that created this object.
 */
public class ShareJsInterface {

	private PageImpl mPage = null;
	private Handler mHandler = new Handler();
	private Context mContext = null;
	/**
	 * The default title is replaced by the constructor argument.
	 */
	private String mTitle = "e示例财经";

	public ShareJsInterface(WebBrowserPage page, Context context, String title) {
		mPage = page;
		mContext = context;
		mTitle = title;
	}

	@JavascriptInterface
	public void setShareData(String share_title, String share_desc, String link, String img_url) {
		mPage.gotoShareWithUrl(share_title, share_desc, link, img_url);
	}

	@JavascriptInterface
	public void login(final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Function "30007" sends the account with the address, so only the broker's own
				// addresses go through it; any other address is loaded as it is.
				if (!ChargeJsInterface.isBrokerUrl(url)) {
					((WebBrowserPage) mPage).loadUrl(url);
					return;
				}
				// Function "30007" reads the target url and title from these static fields, so
				// they must be set before openFunction runs.
				DataModule.S_ACTIVITY_URL = url;
				DataModule.S_ACTIVITY_TITLE = mTitle;
				FunctionFactory.getInstance().openFunction(mContext, mPage, "30007");
			}
		});
	}
	
}
