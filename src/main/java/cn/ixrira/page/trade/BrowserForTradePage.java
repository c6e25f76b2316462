/*
 * Shows a web page inside a trade screen and, for a pledge agreement page, fills that page with
 * data from the server. receiveData stores the URL, title, override flag and, only when the URL
 * ends with "pledge_agreement.html", the pledge fields; onPageResume then loads the URL. Each
 * finished load of that page calls requestData, which sends request 4409 and passes the reply to
 * the page's init_data script function. MyWebViewClient sends clicked links to the dialer, to
 * other apps or to this same view, depending on mIsOverride. MyWebChromeClient turns script alerts
 * and confirms into native dialogs and keeps the title bar in step with the page title.
 */
package cn.ixrira.page.trade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.TitleBar;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pledge fields stay empty strings, and the period stays 0, unless receiveData finds the
 * pledge page URL; requestPledgeAgreement reads them when it builds the request and when it
 * answers it.
 */
public class BrowserForTradePage extends TradeImpl {

	/** 页面传入参数页面标题identifier */
	public static final String EXTRA_KEY_TITLE = "key_title";

	/** 页面传入参数url地址URI */
	public static final String EXTRA_KEY_URL = "key_url";

	/** 页面传入参数url是否重写的identifier */
	public static final String EXTRA_KEY_OVERRIDE = "key_override";

	/** 页面传入参数质押协议业务识别 */
	/** 证券帐号 */
	public static final String EXTRA_KEY_AGREEMENT_ACCOUNT = "key_agreement_account";

	/** 履约比例 */
	public static final String EXTRA_KEY_AGREEMENT_LY_RATE = "key_agreement_ly_rate";

	/** 质押期间 */
	public static final String EXTRA_KEY_AGREEMENT_PERIOD = "key_agreement_period";

	/** 帐号类型 */
	public static final String EXTRA_KEY_AGREEMENT_ACCOUNT_TYPE = "key_agreement_account_type";

	/** 交易金额 */
	public static final String EXTRA_KEY_AGREEMENT_MONEY = "key_agreement_money";

	/** 代码 */
	public static final String EXTRA_KEY_AGREEMENT_GOODSCODE = "key_agreement_goodscode";

	/** 交易市场代码 */
	public static final String EXTRA_KEY_AGREEMENT_MARKETCODE = "key_agreement_marketcode";

	/** 可质押数量 */
	public static final String EXTRA_KEY_AGREEMENT_AMOUNT = "key_agreement_amount";

	/** 网页视图组件 */
	private WebView mWebView = null;

	/** url地址 */
	private String mUrl = null;

	/** 页面标题 */
	private String mTitle = "";

	/** 标题栏 */
	private TitleBar mTitleBar = null;

	/** 标题标签 */
	private BarMenuTextItem mTitleItem = null;

	/** 是否覆写url,true:是 false:否 */
	private boolean mIsOverride = true;

	/** 加载中/网页内容切换视图 */
	private ViewFlipper mViewFlipper = null;

	/** 是否是质押协议 */
	private boolean mIsPledgeAgreement = false;

	/** 证券帐号 */
	private String mAccount = "";

	/** 帐号类型 */
	private String mAccountType = "";

	/** 代码 */
	private String mGoodsCode = "";

	/** 交易市场代码 */
	private String mMarketCode = "";

	/** 可质押数量 */
	private String mAmount = "";

	/** 交易金额 */
	private String mMoney = "";

	/** 履约比例 */
	private String mLyRate = "";

	/** 质押期间 */
	private int mPeriod = 0;




	/**
	 * 初始化UI
	 */
	@Override
	public void initPage() {
		mViewFlipper = (ViewFlipper) findViewById(R.id.browserfortrade_viewflipper);
		// 标题栏
		mTitleBar = (TitleBar) findViewById(R.id.browserfortrade_titlebar);
		// 网页加载
		mWebView = (WebView) findViewById(R.id.browserfortrade_webview);
		// Both clients are inner classes, so their callbacks read and write this page's fields,
		// such as mTitleItem, mViewFlipper and mIsPledgeAgreement.
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		// JavaScript has to be on for the init_data call made after the pledge request, and for
		// the alert and confirm dialogs handled in MyWebChromeClient.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();
	}

	/**
	 * 加载事件
	 */
	@Override
	protected void onPageResume() {
		// mUrl stays null when no URL was passed in, and then nothing loads; each resume that has
		// a URL loads it again.
		super.onPageResume();
		// 加载URL地址
		if (mUrl != null)
			loadUrl(mUrl);
	}

	/**
	 * 接收页面传入参数
	 */
	@Override
	protected void receiveData(Bundle data) {
		if (data != null) {
			if (data.containsKey(EXTRA_KEY_URL))
				mUrl = data.getString(EXTRA_KEY_URL);
			if (data.containsKey(EXTRA_KEY_TITLE))
				mTitle = data.getString(EXTRA_KEY_TITLE);
			if (data.containsKey(EXTRA_KEY_OVERRIDE))
				mIsOverride = data.getBoolean(EXTRA_KEY_OVERRIDE);
			// The pledge fields are read only for this one page. For any other URL they keep their
			// defaults, mIsPledgeAgreement stays false and onPageFinished never sends the request.
			// Each key is read only when present, so a missing key keeps the earlier value.
			if ((mUrl != null) && mUrl.endsWith("pledge_agreement.html")) {
				mIsPledgeAgreement = true;
				if (data.containsKey(EXTRA_KEY_AGREEMENT_ACCOUNT))
					mAccount = data.getString(EXTRA_KEY_AGREEMENT_ACCOUNT);
				if (data.containsKey(EXTRA_KEY_AGREEMENT_ACCOUNT_TYPE))
					mAccountType = data.getString(EXTRA_KEY_AGREEMENT_ACCOUNT_TYPE);
				if (data.containsKey(EXTRA_KEY_AGREEMENT_GOODSCODE))
					mGoodsCode = data.getString(EXTRA_KEY_AGREEMENT_GOODSCODE);
				if (data.containsKey(EXTRA_KEY_AGREEMENT_MARKETCODE))
					mMarketCode = data.getString(EXTRA_KEY_AGREEMENT_MARKETCODE);
				if (data.containsKey(EXTRA_KEY_AGREEMENT_AMOUNT))
					mAmount = data.getString(EXTRA_KEY_AGREEMENT_AMOUNT);
				if (data.containsKey(EXTRA_KEY_AGREEMENT_MONEY))
					mMoney = data.getString(EXTRA_KEY_AGREEMENT_MONEY);
				if (data.containsKey(EXTRA_KEY_AGREEMENT_LY_RATE))
					mLyRate = data.getString(EXTRA_KEY_AGREEMENT_LY_RATE);
				if (data.containsKey(EXTRA_KEY_AGREEMENT_PERIOD)) mPeriod = data.getInt(EXTRA_KEY_AGREEMENT_PERIOD);
			}
		}
	}

	/**
	 * 请求数据
	 */
	@Override
	public void requestData() {
		// The pledge request is the only request sent, and onPageFinished calls this only when
		// mIsPledgeAgreement is set.
		requestPledgeAgreement();
	}

	/**
	 * 质押协议请求
	 */
	private void requestPledgeAgreement() {
		// With no goods code there is nothing to query, so the request is skipped and the page
		// keeps its static content.
		if (mGoodsCode == null || mGoodsCode.length() == 0) return;
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// The proxy callbacks run in this order: onRequestStart shows progress, onSend fills the
		// request fields, onReceive handles the reply, and onRequestFinish hides progress.
		tradeManager.sendData((short) 4409, new IPackageProxy() {

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				// Two error levels are checked in turn. A non-zero response code shows the
				// response message; otherwise a non-zero result code shows the result message.
				// Rows are read only when both codes are zero.
				int ResultCode = helper.getResponseCode();									//获取Result的消息号
				String ResultMsg = helper.getResponseMsg();								//获取Result的消息文本

				//判断服务器是否返回错误消息
				if (ResultCode != 0) {
					showTip(ResultMsg);														//提示Result的消息文本
				} else {
					int ErrorCode = helper.getResultCode();									//获取ERROR的消息号
					String ErrorMsg = helper.getResultMsg();								//获取ERROR的消息文本
					//判断服务器是否返回错误消息
					if (ErrorCode != 0) {
						showTip(ErrorMsg);													//提示ERROR的消息文本
					} else {
						int iCount = helper.getRowCount();
						// Only row 0 is used, and each missing column falls back to "--". When
						// there are no rows, the page gets no data.
						if (iCount > 0) {
							JSONObject jsObj = new JSONObject();
							try {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
								Calendar c = Calendar.getInstance();
								// The initial trade date is today, and the buy-back date adds
								// mPeriod days to it. Calendar rolls over month ends, so 30
								// January plus a period of 5 gives 4 February.
								String sCsjyr = sdf.format(c.getTime());        //初始交易日
								int iday = c.get(Calendar.DATE);
								c.set(Calendar.DATE, iday + mPeriod);
								String sGhjyr = sdf.format(c.getTime());        //购回交易日
								jsObj.put("xysbh", "");
								jsObj.put("jylx", "原交易");
								jsObj.put("jfmc", helper.get(0, "full_name", "--"));
								jsObj.put("jfzqzh_sz", helper.get(0, "sec_acc_sz", "--"));
								jsObj.put("jfzqzh_sh", helper.get(0, "sec_acc_sh", "--"));
								jsObj.put("jfzjzh", helper.get(0, "fund_account", "--"));
								jsObj.put("jfjydyh_sz", helper.get(0, "unit_no_sz", "--"));
								jsObj.put("jfjydyh_sh", helper.get(0, "unit_no_sh", "--"));
								jsObj.put("yfmc", helper.get(0, "company_name", "--"));
								jsObj.put("yfjydyh", helper.get(0, "company_unit", "--"));
								jsObj.put("ghqx", String.valueOf(mPeriod));
								jsObj.put("csjyr",  sCsjyr);      //初始交易日
								jsObj.put("ghjyr", sGhjyr);      //购回交易日
								jsObj.put("bdqjc", helper.get(0, "sec_name", "--"));
								jsObj.put("bdqdm", helper.get(0, "sec_code", "--"));
								// Amount, money, period and rate come from the values passed into
								// the page, not from the reply.
								jsObj.put("bdqsl", mAmount);
								jsObj.put("csjycjje", mMoney);
								jsObj.put("csjycjje_big", "");
								jsObj.put("yjlybzbl", helper.get(0, "warn_ratio", "--"));        //预警履约保证比例
								jsObj.put("zdlybzbl", helper.get(0, "min_ratio", "--"));       //最低履约保证比例
								jsObj.put("zqlb", helper.get(0, "sec_cat", "--"));            //证券类别
								jsObj.put("qylb", helper.get(0, "right_cate", "--"));           //权益类别
								jsObj.put("ltlb", helper.get(0, "circ_cat", "--"));            //流通类别
								jsObj.put("gpnf", helper.get(0, "list_year", "--"));            //股票年份
								jsObj.put("gfxz", helper.get(0, "sec_nature", "--"));           //股份性质
								jsObj.put("bysy", helper.get(0, "repur_price", "--"));    //拟回购价格
								jsObj.put("tqbzb", mLyRate);    //履约比例
							} catch (JSONException e) {
								// If a put fails, the object keeps the keys added before it and is
								// still sent to the page.
								e.printStackTrace();
							}

							// 转义后放入JS单引号字符串，避免数据中的引号破坏脚本
							String jsArg = jsObj.toString().replace("\\", "\\\\").replace("'", "\\'");
							// Backslashes must be doubled before quotes are escaped. In the other
							// order, the backslash added before each quote would itself be
							// doubled, and the quote would then end the string. For example,
							// O'Brien becomes O\'Brien.
							loadUrl("javascript:init_data('" + jsArg + "')");
						}
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				// The request carries only the market, code and account; the agreement number,
				// period, dates, amount and balances are sent as empty strings.
				helper.set("market_code", mMarketCode);
				helper.set("sec_code", mGoodsCode);
				helper.set("sec_account", mAccount);
				helper.set("agree_no", "");
				helper.set("ple_period", "");
				helper.set("ini_date", "");
				helper.set("repur_date", "");
				helper.set("ple_amt", "");
				helper.set("ini_bal", "");
				helper.set("repur_balance", "");
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// Progress shown here is dismissed in onRequestFinish.
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				dismissProgress();
			}


		});
	}

	/**
	 * 加载URL地址
	 *
	 * @param url URL地址
	 */
	public void loadUrl(final String url) {
		if (mWebView != null) {
			// The load is posted to the view's own thread, so this method can be called from the
			// reply callback as well as from the page lifecycle. A call made before initPage sets
			// mWebView does nothing.
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(url);
				}
			});
		}
	}

	/**
	 * 数据接收
	 *
	 * @param responsePkg 收到的数据包
	 */
	@Override
	protected void onDataResponse(DataPackageImpl responsePkg) {

	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();

		// Item 0 is the back image added in onCreatePageBarMenu; item 1, the title label, has no
		// action.
		switch (itemId) {

			case 0: {//后退
				finish();
			}
			break;
		}
	}

	/**
	 * 事件接收
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Back first steps through the page history, and leaves the page only when no history is
		// left.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}


	/**
	 * 创建标题栏菜单
	 */
	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		// 返回
		BarMenuImgItem backItem = new BarMenuImgItem(0, R.drawable.btn_back);
		// Item ids must match onPageBarMenuItemSelected: 0 is back and 1 is the title.
		backItem.setItemPosition("left");
		menu.addItem(backItem);

		//中间标题标签
		mTitleItem = new BarMenuTextItem(1, mTitle);
		// mTitleItem is kept so that onReceivedTitle and onPageFinished can replace the passed-in
		// title with the page's own title.
		mTitleItem.setItemPosition("center");
		menu.addItem(mTitleItem);

		return true;
	}



	/**
	 * 定义WebChromeClient使JavaScript的alert等对话框生效
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true means this handler answers the script. The dialog cannot be
			// cancelled, so the script waits until the button calls confirm.
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setTitle("提示对话框");
			b.setMessage(message);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			b.setCancelable(false);
			b.create();
			b.show();

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// OK confirms and the neutral button cancels, which gives the script true or false;
			// since the dialog cannot be cancelled, one of the two must be pressed.
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setTitle("带选择的对话框");
			b.setMessage(message);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			b.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			b.setCancelable(false);
			b.create();
			b.show();

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Until onCreatePageBarMenu runs, mTitleItem is null and the title is not updated.
			if (mTitleItem != null) {
				mTitleItem.setItemName(title);
				mTitleBar.notifyBarSetChanged();
			}
		}

	}

	/**
	 * 定义WebViewClient使能够拦截服务器回应和页面跳转
	 */
	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// With override on, tel links open the dialer, while .apk links and .pdf, .doc and
			// .docx links in any letter case go to another app; all other links load in this view.
			// With override off, every link goes to another app. The method always returns true,
			// so the view never loads a link on its own.
			if (mIsOverride) {
				// 打电话
				if (url.startsWith("tel:")) {
					// For "tel:123" the split gives "tel" and "123"; a bare "tel:" has no number
					// and is ignored.
					String[] strAry = url.split(":");
					if (strAry.length > 1 && strAry[1].length() > 0) {
						String callTo = strAry[1];
						Uri callToUri = Uri.parse("tel:" + callTo);
						Intent intent = new Intent(Intent.ACTION_DIAL, callToUri);
						getContext().startActivity(intent);
					}
				}
				else if (url.endsWith(".apk")) {
					// 下载
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				else if (url.toLowerCase().endsWith(".pdf")) {
					// PDF格式
					try {
						// Only the pdf and word cases catch a missing viewer app and show an
						// alert.
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (Exception e) {
						showAlert("无法打开pdf文件,请确认已安装可查看pdf文件的相关软件!");
					}
				}
				else if (url.toLowerCase().endsWith(".docx") || url.toLowerCase().endsWith(".doc")) {
					// DOC格式
					try {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (Exception e) {
						showAlert("无法打开word文件,请确认已安装可查看word文件的相关软件!");
					}
				}
				else {
					// 其它格式
					view.loadUrl(url);
				}
			}
			else {
				Uri u = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, u);
				startActivity(it);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mTitleItem != null) {
				mTitleItem.setItemName(mWebView.getTitle());
				mTitleBar.notifyBarSetChanged();
			}
			if (mViewFlipper != null) {
				// Child 0 is the loading view, shown from onPageStarted; child 1 is the web
				// content.
				mViewFlipper.setDisplayedChild(1);
			}
			// Every finished load of the pledge page sends the request again.
			if(mIsPledgeAgreement){
				requestData();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			if (mViewFlipper != null) {
				mViewFlipper.setDisplayedChild(0);
			}
		}
	}
}
