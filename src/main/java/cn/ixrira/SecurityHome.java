/*
 * Hosts the whole app as one sliding-menu activity whose pages live in two containers: the main
 * frame and a separate stock container. initModule runs the startup in a fixed order. It first
 * reads shortcut and push extras so later navigation can forward them, then wires the trade and
 * server-list callbacks and starts the goods cache load on a worker thread. Next it reads saved
 * preferences into DataModule statics and loads each data store. Finally it shows a splash that
 * leads to the risk dialog, the guide or the main page, and starts the hidden stock page. One
 * lazily built share popup serves three share entry points. The static mInstance lets static
 * helpers and the guide page reach this activity, so they rely on initModule having run.
 */
package cn.ixrira;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.FunctionInfo;
import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.OldDataInfo;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.PositionManager;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.RecentlyInfo;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.ServerManager;
import cn.ixrira.data.SettingsInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.SiteSwitchHelper;
import cn.ixrira.data.UpgradeInfo;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.sms.CheckCode2Package;
import cn.ixrira.data.pkg.sms.ServerListPackage;
import cn.ixrira.data.pkg.sms.SmsHead;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.OnOpenAccountListener;
import cn.ixrira.data.pkg.trade.OnlineListener;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.dlg.UpgradeDialog;
import cn.ixrira.page.MainPage;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.quote.stock.StockPage;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradePageImpl;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.service.UpgradeService;
import cn.ixrira.utils.BusinessConfigUtils;
import cn.ixrira.utils.MMPUtils;
import cn.ixrira.utils.NetworkUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.baidu.mapapi.SDKInitializer;
import com.gallenia.libs.cache.ImageLoader;
import com.gallenia.libs.db.GlobalDBHelper;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.module.SlidingModule;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.GuidePage;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.page.SplashPage;
import com.gallenia.libs.security.Base64;
import com.gallenia.libs.utils.MetricsUtils;
import com.gallenia.libs.widget.PageSwitcher;
import com.gallenia.libs.widget.SlidingMenu;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityHome extends SlidingModule implements OnClickListener {
	/**
	 * Set once in initModule to the stock page started hidden in the stock container; the back key
	 * hides it again and shortcut intents show it.
	 */
	public static StockPage mPageStock = null;
	/**
	 * Chosen in initModule from the theme (dark selector for theme 1, light otherwise) and kept
	 * static so pages can read it.
	 */
	public static int mItemSelector = R.drawable.selector_listitem;
	/**
	 * Assigned in initModule; HomeGuidePage, isExistShortCut and createShortcut dereference it
	 * without checks, so they need initModule to have run first.
	 */
	public static SecurityHome mInstance = null;
	
	/**
	 * Extra that createShortcut puts on the launcher intent and that dealWithShortCutIntent reads
	 * back when the shortcut starts or resumes the app.
	 */
	private static final String EXTRA_KEY_GOODSCODE_FROM_SHORTCUT = "key_goodscode_from_shortcut";
	/**
	 * Push extras read by dealWithPushIntent; only type 0 with a non-null id opens an info detail
	 * page.
	 */
	public static final String EXTRA_KEY_PUSH_TYPE = "key_push_type";
	public static final String EXTRA_KEY_PUSH_ID = "key_push_id";
	/**
	 * Private file name used by both saveCache and loadCache for the serialized goods map.
	 */
	public static final String KEY_DB_GOODS = "goods";
	
	
	/**
	 * Created on first use by getHttpClient.
	 */
	private HttpClient mHttpClient = null;
	/**
	 * Created on first use by getDBHelper, so listeners that fire early still get a helper.
	 */
	private GlobalDBHelper mDBHelper = null;
	private FrameLayout mFrame = null;
	/**
	 * Inflated in this order by showGuidePage; only the last layout gets the enter-button
	 * listener, so it must contain guide_tv_enter.
	 */
	private int[] IDS_VIEW = { R.layout.page_guide1,
			R.layout.page_guide2, R.layout.page_guide3, R.layout.page_guide4 };
	
	/**
	 * Both helpers are built on the first server-list callback and updated in place afterwards, so
	 * readers of these static fields keep one instance.
	 */
	public static SiteSwitchHelper S_ZXG_SITEHELPER = null;
	public static SiteSwitchHelper S_QUOTE_SITEHELPER = null;
	/**在线交易超时请求时间*/
	private final int TRADE_TIMEOUT_REQUEST = 30 * 1000;
	/**
	 * Overwritten by onNetworkStatusChanged; keeps the mobile default until the first network
	 * callback.
	 */
	public static int S_NETWORK_TYPE = ConnectivityManager.TYPE_MOBILE;
	/**升级提示延迟时间*/
	private final int S_UPGRADE_DELAYTIME = 10 * 1000;
	/**
	 * Created with the activity, so it posts mUpgradeTask to the main thread; onDestroy and
	 * clearData remove any pending post.
	 */
	private Handler mUpgradeHandler = new Handler();
	/**
	 * Compared against mWXApi.getWXAppSupportAPI(); only at or above this value does the share
	 * list offer the timeline entry.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * The text is refreshed every time the menu opens, because login state can change on any page.
	 */
	private TextView mTvLogin = null;
	//分享用
	private PopupWindow mPopShare = null;
	private ListView mLvShare = null;
	private View mShareContentView = null;
	private ShareAdapter mShareAdapter = null;
	/**
	 * Filled once, when the shared popup is first built, and read by ShareAdapter; it is not
	 * rebuilt if WeChat support changes later.
	 */
	private List<ShareItem> mLstShareItems = new ArrayList<ShareItem>();
	//图片ID为0的一项表示其他分享方式
	private final int[] SHARE_IMGS1 = { R.drawable.img_share_friends, R.drawable.img_share_timeline, 0 };
	private final String[] SHARE_NAMES1 = { "分享给朋友", "分享到朋友圈", "其他分享方式" };
	/**
	 * Used when the WeChat API is too old for timeline sharing, which leaves out the timeline
	 * entry.
	 */
	private final int[] SHARE_IMGS2 = { R.drawable.img_share_friends, 0 };
	private final String[] SHARE_NAMES2 = { "分享给朋友", "其他分享方式" };
	/**
	 * Shared text used as the WeChat description and, with the download link appended, as the text
	 * of the system share intent.
	 */
	private final String S_SHARE_TEXT = "'e金汇'是蓝山投资推出的行情交易APP，助您随时随地全盘在握、财富机遇快人一步！";
	private final String S_SHARE_DOWNLOAD = "https://share.example/apk/scan.html";
	/**
	 * Created and registered in initData; every share path dereferences it, so initData must run
	 * before any share call.
	 */
	private IWXAPI mWXApi = null;
	/*侧面菜单栏点击5下跳转隐藏配置*/
	private int mClickTime = 0;//侧面菜单栏图标点击次数
	private ImageView mIvSlideLogo = null;
	
	/**
	 * Set only when an incoming intent carries the shortcut extra; onNewIntent clears it after
	 * use, and gotoMain(true) forwards it.
	 */
	private String mGoodsCodeFromShortCut = null;//快捷方式获取的商品代码
	/**
	 * -1 means no pending push; onNewIntent resets it to -1 once the push is handled.
	 */
	private int mPushType = -1;
	private String mPushId = "";
	
	/**
	 * Registers this app with the WeChat API under a fixed app id and initializes the Baidu map
	 * SDK with the application context.
	 */
	@Override
	public void initData() {
		//微信分享开放接口
		mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		mWXApi.registerApp("YOUR_WECHAT_APP_ID");
		
		/*百度地图接口初始化*/
		SDKInitializer.initialize(getApplicationContext());
	}
	
    /**
     * The order matters. Extras are read before any navigation so gotoMain(true) can forward them,
     * and mInstance is set before pages that use it start. Upgrade info is loaded before the
     * server-list download, whose listener compares versions against it. Preferences and stores
     * are loaded before the splash decides where to go. The stock page starts last, in its own
     * container.
     */
    @Override
	public void initModule() {
    	// 获取scheme协议项后面的参数
		Uri uri = getIntent().getData();
		if (uri != null) {
			uri.getQuery();
		}
		//快捷方式启动时获取商品代码
		dealWithShortCutIntent(getIntent());
		//推送点击启动App时取得推送类型和ID
		dealWithPushIntent(getIntent());
		
		Tracer.disable(); //发布时请关闭Log
		
		mInstance = this;
		setContentView(R.layout.module_securityhome);
		// Supplies the sliding menu layout; the menu item lookups below find their views in that
		// layout.
		setBehindContentView(R.layout.module_slidemenu);
		
		View menuItemOpen = findViewById(R.id.menuitem_ll_open);
		menuItemOpen.setOnClickListener(this);
		View menuItemMsg = findViewById(R.id.menuitem_ll_msg);
		menuItemMsg.setOnClickListener(this);
		View menuItemHotline = findViewById(R.id.menuitem_ll_hotline);
		menuItemHotline.setOnClickListener(this);
		View menuItemFeedback = findViewById(R.id.menuitem_ll_feedback);
		menuItemFeedback.setOnClickListener(this);
		View menuItemSettings = findViewById(R.id.menuitem_ll_settings);
		menuItemSettings.setOnClickListener(this);
		View menuItemShare = findViewById(R.id.menuitem_ll_share);
		menuItemShare.setOnClickListener(this);
		mTvLogin = (TextView)findViewById(R.id.menuitem_tv_login);
		mTvLogin.setOnClickListener(this);
		mIvSlideLogo = (ImageView)findViewById(R.id.slidemenu_iv_logo);
		mIvSlideLogo.setOnClickListener(this);
		
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidth(15);
		// The behind offset is the screen width minus a 240dp menu. For example, a 1080-pixel-wide
		// screen where 240dp converts to 720 pixels leaves 360 pixels of the content visible while
		// the menu is open.
		int allWidth = getWindowManager().getDefaultDisplay().getWidth();
		int menuWidth = MetricsUtils.dip2px(this, 240.0f);
		sm.setBehindOffset(allWidth - menuWidth);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(2);// 设置滑动菜单視图的打开方式
		getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				mClickTime = 0;
			}
		});
		// Reads login state each time the menu opens, so the label reads "退出登录" when logged in and
		// "立即登录" otherwise.
		getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				UserInfo userInfo = UserInfo.getInstance();
				if (userInfo.isLogined()) {
					mTvLogin.setText("退出登录");
				} else {
					mTvLogin.setText("立即登录");
				}
			}
		});
		
		// 初始化统计
		StatisticsUtils.init(this);
		StatisticsUtils.setReportUncaughtExceptions(true);
		
		
		mFrame = (FrameLayout) findViewById(R.id.ixrira_frame);
		TradeManager tradeManager = TradeManager.getInstance(this);
		tradeManager.setRequestTimeout(TRADE_TIMEOUT_REQUEST);//设置在线交易请求超时时间
		// Any trade code that needs account opening is routed through gotoOpen.
		tradeManager.setOnOpenAccountListener(new OnOpenAccountListener() {
			@Override
			public void doOpen(Context context) {
				SecurityHome.gotoOpen(SecurityHome.this);
			}
		});
		tradeManager.setOnlineListener(new OnlineListener() {
			// Acts only when the app is in the foreground, this activity is not finishing, and the
			// top page is a trade page. Otherwise the timeout passes silently.
			@Override
			public void onTimeout() {
				if(isForeground(SecurityHome.this)&&!isFinishing()){
					PageIntent topIntent = getPageManager().getTopIntent();
					if(topIntent != null && topIntent.getTargetInstance() != null) {
						Page page = topIntent.getTargetInstance();
						if(page instanceof TradeImpl || page instanceof TradePageImpl) {
							// The builder gets the application context, which has no window token,
							// so the window type is set to a system alert before show.
							AlertDialog.Builder builder = new AlertDialog.Builder(SecurityHome.this.getApplicationContext());
							builder.setTitle("系统提示");
							builder.setMessage("交易已超时，请重新登录！");
							builder.setPositiveButton("确定", null);
							AlertDialog dlg = builder.create();
							dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dlg.setCancelable(false);
							// Dismissing the dialog returns to the main page with the trade tab
							// requested; any exception from that navigation is swallowed.
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									try {
										SecurityHome.this.gotoMainForTrade();
									} catch (Exception e) {
									}
								}
							});
							dlg.show();
						}
					}
				}
			}
			
		});
		
		//加载升级配置
		UpgradeInfo upgradeInfo = DataModule.getInstance().getUpgradeInfo();
		upgradeInfo.load(this);
		//加载服务器配置
		ServerManager serverManager = ServerManager.getInstance(this);
		serverManager.setOnUpdateServerListListener(new ServerManager.OnUpdateServerListListener() {
			@Override
			public void onUpdateServerList(ServerListPackage pkg) {
				String url = pkg.getUpdateUrl();
				String alertType = pkg.getUpdateAlertType();
				String newVersion = pkg.getUpdateNewVersion();
				String tip = pkg.getUpdateTip();
				UpgradeInfo upgradeInfo = DataModule.getInstance().getUpgradeInfo();
				// Only a strictly newer version overwrites and saves the stored upgrade fields; an
				// equal or older one leaves them unchanged.
				if (upgradeInfo.isNewerVersion(newVersion)) {
					upgradeInfo.setNeedShow(true);
					upgradeInfo.setUpgradeAlertType(alertType);
					upgradeInfo.setUpgradeUrl(url);
					upgradeInfo.setUpgradeTip(tip);
					upgradeInfo.setUpgradeVersion(newVersion);
					upgradeInfo.save(SecurityHome.this);
				}
			}
			
			@Override
			public void onUpdateFinish() {
				UpgradeInfo upgradeInfo = DataModule.getInstance().getUpgradeInfo();
				if(upgradeInfo.hasNewVersion(SecurityHome.this)) {
					// Removing before posting leaves at most one pending prompt, even if the
					// update finishes more than once.
					mUpgradeHandler.removeCallbacks(mUpgradeTask);
					mUpgradeHandler.postDelayed(mUpgradeTask, S_UPGRADE_DELAYTIME);
				}
				updateZXGSites();
				updateQuoteSites();
				
				//当前版本尚未登记手机号时，发送校验请求
				UserInfo userInfo = UserInfo.getInstance();
				String mobile = userInfo.getClientMobile();
				String versionName = ConfigInfo.getVersionName();
				// Requires an 11-character mobile and a non-empty version name. The DB flag keyed
				// by the version name becomes true only after a successful reply in
				// requestCheckCode2, so the check repeats on every finished update until it
				// succeeds.
				if(mobile != null && mobile.length() == 11&&versionName!=null && versionName.length() > 0) {
					boolean hasRegisted = getDBHelper().getBoolean(versionName, false);
					if(!hasRegisted){
						QuoteConfig quoteConfig = DataModule.getInstance().getQuoteConfig();
						if (quoteConfig.hasLoadOldData()) {
							// After a one-time import of old data, the first check sends an empty
							// check code. The flag is cleared and saved beforehand, so later
							// checks send the version name.
							if (quoteConfig.isUpgradeFromDZH()) {
								quoteConfig.setUpgradeFromDZH(false);
								quoteConfig.save(getDBHelper());
								//兼容老的大众行情，版本号传空串
								requestCheckCode2("", mobile);
							} else {
								requestCheckCode2(versionName, mobile);
							}
						} else {
							requestCheckCode2(versionName, mobile);
						}
					}
				}
			}
			
			@Override
			public void onUpdateStart() {
				updateZXGSites();
				updateQuoteSites();
			}
		});
		// Starts the download; the listener above handles the results in its start, list and
		// finish callbacks.
		serverManager.startDownloadServerList();

		//load goods info
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadCache();
			}
		}).start();
		
		// Each global uses its current static value as the default, so a key missing from the DB
		// keeps the compiled default.
		DataModule.G_IS_FIRST_START = getDBHelper().getBoolean("key_is_first_start", DataModule.G_IS_FIRST_START);
		DataModule.G_THEME = getDBHelper().getInt("key_theme", DataModule.G_THEME);
		DataModule.G_KEEP_SCREEN_ON = getDBHelper().getBoolean("key_keep_screen_on", DataModule.G_KEEP_SCREEN_ON);
		DataModule.G_INFODETAIL_TEXTSIZE = getDBHelper().getInt("key_infodetail_textsize", DataModule.G_INFODETAIL_TEXTSIZE);
		DataModule.G_INFOLIST_TEXTSIZE = getDBHelper().getInt("key_infolist_textsize", DataModule.G_INFOLIST_TEXTSIZE);
		DataModule.G_QUOTELIST_TEXTSIZE = getDBHelper().getInt("key_quotelist_textsize", DataModule.G_QUOTELIST_TEXTSIZE);
		DataModule.G_REFRESHMODE = getDBHelper().getInt("key_refreshmode", DataModule.G_REFRESHMODE);
		if (DataModule.G_KEEP_SCREEN_ON) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Any theme value other than 1 gets the light background and selector.
		if (DataModule.G_THEME == 1) {
			mFrame.setBackgroundColor(getResources().getColor(R.color.bg_page_dark));
			mItemSelector = R.drawable.selector_listitem_dark;
		} else {
			mFrame.setBackgroundColor(getResources().getColor(R.color.bg_page));
			mItemSelector = R.drawable.selector_listitem;
		}
		DataModule.G_KEEP_PUSH_ON = getDBHelper().getBoolean("key_keep_push_on", DataModule.G_KEEP_PUSH_ON);
		DataModule.G_IS_FIRST_COLLECT = getDBHelper().getBoolean("key_is_first_collect", DataModule.G_IS_FIRST_COLLECT);
		DataModule.G_STOCKHOME_FIRST_SHOWID  = getDBHelper().getInt("key_stockhome_first_showid", DataModule.G_STOCKHOME_FIRST_SHOWID);
		DataModule.G_HOME_FIRST_SHOWID = getDBHelper().getInt("key_home_first_showid", DataModule.G_HOME_FIRST_SHOWID);
		DataModule.G_IS_NEWNEWSTOCK_ENABLED = getDBHelper().getBoolean("key_is_newnewstock_enabled", DataModule.G_IS_NEWNEWSTOCK_ENABLED);
		// The default applies only when the key is absent: 0 on screens at least 720 pixels wide,
		// 1 otherwise.
		DataModule.G_OPTIONALSET_RANKSTYLE = getDBHelper().getInt("key_optionalset_rankstyle", isHD() ? 0 : 1);
		DataModule.G_GUIDE_VERSIONCODE = getDBHelper().getInt("key_guide_versioncode", DataModule.G_GUIDE_VERSIONCODE);
		
		ConfigInfo configInfo = DataModule.getInstance().getConfigInfo();
		configInfo.load(this);
		SettingsInfo settingsInfo = DataModule.getInstance().getSettingsInfo();
		settingsInfo.load(this);
		UserInfo userInfo = UserInfo.getInstance();
		userInfo.load(this);
		QuoteConfig quoteConfig = DataModule.getInstance().getQuoteConfig();
		quoteConfig.load(getDBHelper());
		// On the first run with this store, old data is imported once. Both flags are set and
		// saved, so later starts take the first branch. The imported keep-screen value replaces
		// the one just read from the DB, and it is re-saved and re-applied.
		if(quoteConfig.hasLoadOldData()) {
			//已经加载过老数据，不再加载
			OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
			// Cleared before loading so the store holds only what load reads.
			optionalInfo.clear();
			optionalInfo.load(this);
		} else {
			OldDataInfo oldDataInfo = DataModule.getInstance().getOldDataInfo();
			oldDataInfo.load(this);
			quoteConfig.setHasLoadOldData(true);//已经加载过
			quoteConfig.setUpgradeFromDZH(true);
			quoteConfig.save(getDBHelper());
			DataModule.G_KEEP_SCREEN_ON = oldDataInfo.isKeepScreenOn();
			getDBHelper().setBoolean("key_keep_screen_on", DataModule.G_KEEP_SCREEN_ON);
			if (DataModule.G_KEEP_SCREEN_ON) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		FunctionInfo functionInfo = DataModule.getInstance().getFunctionInfo();
		functionInfo.clear();
		functionInfo.load(getDBHelper());
		RecentlyInfo recentlyInfo = DataModule.getInstance().getRecentlyInfo();
		recentlyInfo.load(getDBHelper());
		PositionManager positionManager = PositionManager.getInstance();
		positionManager.load(this);
		//自选
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
		// Seeds three index codes when the store is empty after loading, so the watch list never
		// starts blank.
		if(optionalInfo.getGoodsCount() == 0){
			optionalInfo.addGoods("SH000001", "上证指数");
			optionalInfo.addGoods("SZ399001", "深证指数");
			optionalInfo.addGoods("SZ399006", "创业板指");
		}
		
		View splashView = null;
		// Inflating the splash can run out of memory; both failures leave splashView null, and the
		// else branch then makes the same routing decision without the splash delay.
		try {
			splashView = View.inflate(this, R.layout.page_splash, null);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		if (splashView != null) {
			SplashPage page = new SplashPage();
			page.setContentView(splashView);
			page.setDelayedTime(1000);
			page.setSupportAnimation(false);
			page.setOnSplashListener(new SplashPage.OnSplashListener() {
				@Override
				public void onSplashStarted(View view) {
				}
				
				@Override
				public void onSplashFinished(View view) {
					if(DataModule.G_IS_FIRST_START){
						showRiskDlg();
					} else {
						if (DataModule.G_GUIDE_VERSIONCODE != ConfigInfo.getVersionCode()) {
							showGuidePage();
						} else {
							gotoMain(true);
						}
					}
				}
			});
			PageIntent intent = new PageIntent(null, page);
			intent.setFlags(1);
			intent.setSupportAnimation(false);
			startPage(R.id.ixrira_frame, intent);
		}else{
			if(DataModule.G_IS_FIRST_START) {
				showRiskDlg();
			} else {
				if (DataModule.G_GUIDE_VERSIONCODE != ConfigInfo.getVersionCode()) {
					showGuidePage();
				} else {
					gotoMain(true);
				}
			}
		}
		
		//行情页面
		PageIntent intent = new PageIntent(null, PageUri.parseFromXml(this, R.xml.page_stock));
		intent.setFlags(1);
		intent.setSupportAnimation(false);
		intent.setVisiable(false);
		mPageStock = (StockPage) intent.getTargetInstance();
		startPage(R.id.ixrira_stock, intent);
		
		MMPUtils.regist(this);
	}
    
    //判断应用是否在前台
	public boolean isForeground(Context context) {
		String PackageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
		if (task.size() > 0) {
			ComponentName componentInfo = task.get(0).topActivity;
			if (componentInfo.getPackageName().equals(PackageName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Lazily opens the "ixriRa" store on first call; all preference reads and writes in this class
	 * go through this one instance.
	 */
	public GlobalDBHelper getDBHelper() {
		if(mDBHelper == null) {
			mDBHelper = new GlobalDBHelper(this, "ixriRa");
		}
		
		return mDBHelper;
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must choose. Agreeing saves first-start as false
	 * and shows the guide; exiting finishes the activity.
	 */
	private void showRiskDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_risk_title);
		builder.setMessage(R.string.txt_risk_content);
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				DataModule.G_IS_FIRST_START = false;
				getDBHelper().setBoolean("key_is_first_start", DataModule.G_IS_FIRST_START);
				showGuidePage();
			}
		});
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.setCancelable(false);
		dlg.show();
	}
	
	/**
	 * Inflates every guide layout up front; an exception or out-of-memory error during any inflate
	 * skips the guide and opens the main page.
	 */
	private void showGuidePage() {
		boolean hasOk = true;
		View[] views = new View[IDS_VIEW.length];
		int i = 0;
		try {
			for(i = 0; i < IDS_VIEW.length; i++) {
				View view = View.inflate(this, IDS_VIEW[i], null);
				views[i] = view;
			}
		} catch (Exception e) {
			e.printStackTrace();
			hasOk = false;
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			hasOk = false;
		}
		
		//记录已显示引导页的版本
		DataModule.G_GUIDE_VERSIONCODE = ConfigInfo.getVersionCode();
		getDBHelper().setInt("key_guide_versioncode", DataModule.G_GUIDE_VERSIONCODE);
		
		if (hasOk) {
			GuidePage page = new HomeGuidePage();
			
			for (i = 0; i < views.length; i++) {
				page.addView(views[i]);
			}
			
			page.setOnGuideListener(new GuidePage.OnGuideListener() {
				@Override
				public void onGuide(View view, int index) {
					if (index == IDS_VIEW.length - 1) {
						// tvEnter is used without a null check, so the last layout in IDS_VIEW
						// must contain this view.
						TextView tvEnter = (TextView) view.findViewById(R.id.guide_tv_enter);
						tvEnter.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								gotoMain(false);
							}
						});
					}
				}
			});
			PageIntent intent = new PageIntent(null, page);
			intent.setFlags(1);
			intent.setSupportAnimation(false);
			startPage(R.id.ixrira_frame, intent);
		} else {
			gotoMain(false);
		}
	}
	
	/** 引导页：返回键直接进入主页面。页面是Fragment，须是公开的静态类 */
	public static class HomeGuidePage extends GuidePage {
		/**
		 * Back on a guide page goes straight to the main page through mInstance and reports the
		 * key as consumed; other keys go to GuidePage.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = true;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mInstance.gotoMain(false);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			return result;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK&&getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
		}else if (keyCode == KeyEvent.KEYCODE_BACK&&mPageStock!=null) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mPageStock.switch2Port();
			} else {
				if (!mPageStock.isHidden()) {
					Page page = (Page) getSupportFragmentManager().findFragmentById(R.id.ixrira_stock);
					if (page == mPageStock) {
						if (mPageStock.onKeyDown(keyCode, event)) {
						} else {
							// commitAllowingStateLoss avoids a state-loss exception if this runs
							// after the activity state was saved; onSaveInstanceState here saves
							// nothing.
							getSupportFragmentManager().beginTransaction().hide(mPageStock).commitAllowingStateLoss();
						}
					} else {
						result = super.onKeyDown(keyCode, event);
					}
				} else {
					result = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume so the network error message can show once more after returning
		// to the app.
		DataModule.S_QUOTE_ERROR_NETWORK_HAS_SHOW = false;
		StatisticsUtils.onResume(this);
		Tracer.V("HOME", "module:onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatisticsUtils.onPause(this);
		Tracer.V("HOME", "module:onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracer.V("HOME", "module:onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracer.V("HOME", "module:onStop");
	}

	@SuppressWarnings("unchecked")
	private void saveCache() {
		GoodsManager goodsManager = GoodsManager.getInstance();
		try {
			FileOutputStream fos = openFileOutput(KEY_DB_GOODS, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(goodsManager.getAllGoods());
			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadCache() {
		GoodsManager goodsManager = GoodsManager.getInstance();
		goodsManager.clearAll();
		try {
			FileInputStream fis = openFileInput(KEY_DB_GOODS);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object allGoods = ois.readObject();
			if (allGoods != null) {
				goodsManager.addAllGoods((Map) allGoods);
			}
			ois.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
		if (requestCode == 1 && resultCode == 999) {
			Toast.makeText(this, "已经成功登录，进入跳转!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected HttpClient getHttpClient() {
		if(mHttpClient == null) {
			mHttpClient = HttpClientFactory.getInstance().createHttpClient(this);
		}
		
		return mHttpClient;
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending upgrade prompt so it cannot try to show a dialog on a destroyed
		// activity.
		mUpgradeHandler.removeCallbacks(mUpgradeTask);
		super.onDestroy();
	}
	
	/**
	 * Cancels the upgrade prompt, closes the trade connection and logs the user out; quitApp calls
	 * it before saving the stores.
	 */
	private void clearData() {
		mUpgradeHandler.removeCallbacks(mUpgradeTask);

		TradeManager manager = TradeManager.getInstance(getApplicationContext());
		manager.disconnect();
		UserInfo userInfo = UserInfo.getInstance();
		userInfo.logout();
	}
	

	private Runnable mUpgradeTask = new Runnable() {
		// Checks again when it runs, because state can change during the delay. For a forced
		// upgrade, the hint is hidden, the dialog cannot be cancelled, and both OK and cancel
		// finish the activity, with OK starting the download first.
		@Override
		public void run() {
			UpgradeInfo upgradeInfo = DataModule.getInstance().getUpgradeInfo();
			if (upgradeInfo.hasNewVersion(SecurityHome.this)
			&& upgradeInfo.needShow()) {
				UpgradeDialog dlg = new UpgradeDialog(SecurityHome.this);
				dlg.setTitle("升级提示");
				dlg.setMessage(upgradeInfo.getUpgradeTip());
				dlg.setOnOkListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						doUpgrade(SecurityHome.this, upgradeInfo.getUpgradeUrl());
						if (upgradeInfo.isFocusUpgrade()) {
							finish();
						}
					}
					
				});
				dlg.setShowHint(!upgradeInfo.isFocusUpgrade());
				dlg.setCancelable(!upgradeInfo.isFocusUpgrade());
				dlg.setOnCancelListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (upgradeInfo.isFocusUpgrade()) {
							finish();
						}
					}
				});
				dlg.show();
			}
		}
	};

	/**
	 * Rebuilds the site list for the "zxg" group: the first call creates the helper and later
	 * calls update it in place.
	 */
	private void updateZXGSites() {
		List<SiteInfo> lstSites = ServerInfo.getInstance().getSiteInfos("zxg");
		if (S_ZXG_SITEHELPER == null) {
			S_ZXG_SITEHELPER = new SiteSwitchHelper(lstSites);
		} else {
			S_ZXG_SITEHELPER.updateSites(lstSites);
		}
	}

	/**
	 * Same as updateZXGSites, but for the "quote" site group.
	 */
	private void updateQuoteSites() {
		List<SiteInfo> lstSites = ServerInfo.getInstance().getSiteInfos("quote");
		if (S_QUOTE_SITEHELPER == null) {
			S_QUOTE_SITEHELPER = new SiteSwitchHelper(lstSites);
		} else {
			S_QUOTE_SITEHELPER.updateSites(lstSites);
		}
	}
	
	/**
	 * Starts UpgradeService with the URL and names, asking it to fall back to the web on failure
	 * and to install once the download completes.
	 */
	public static void doUpgrade(Context context, String url, String appName, String apkName) {
		Intent intent = new Intent(context, UpgradeService.class);
		intent.putExtra("extra_download_url", url);
		intent.putExtra("extra_download_apkname", apkName);
		intent.putExtra("extra_download_appname", appName);
		intent.putExtra("extra_download_web_if_fail", true);
		intent.putExtra("extra_download_install_after_finished", true);
		context.startService(intent);
	}
	
	/**
	 * Uses the fixed app name and apk file name.
	 */
	public static void doUpgrade(Context context, String url) {
		doUpgrade(context, url, "e金汇", "ixrira.apk");
	}
	
	/**读取json文件数据*/
	private List<SiteInfo> loadLocalQuoteSites(){
		List<SiteInfo> siteInfos = new ArrayList<SiteInfo>();
		String jsonString = loadJsonDataFromAssets(this);
		try {
			siteInfos.clear();
			JSONArray jsArr = new JSONArray(jsonString);
			int size = jsArr.length();
			for(int i = 0; i < size; i++){
				JSONObject jsObj = jsArr.getJSONObject(i);
				String name = jsObj.getString("name");
				String address = jsObj.getString("address");
				String line = jsObj.getString("line");
				siteInfos.add(new SiteInfo(name, address, line,"quote"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return siteInfos;
	}
	/**从assets读取行情站点json数据*/
	protected String loadJsonDataFromAssets(Context ctx) {
		String fileName = "quoteserver_list.txt";
	    StringBuffer buffer = new StringBuffer();
	    try {
	        InputStreamReader inputReader = new InputStreamReader(ctx.getAssets().open(fileName));
	        BufferedReader bufReader = new BufferedReader(inputReader);
	        String line = "";
	        while ((line = bufReader.readLine()) != null){
	            buffer.append(line);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return buffer.toString();
	}
	
	/**
	 * Logs out through clearData before saving, so UserInfo is persisted in its logged-out state.
	 * The goods cache is written on a worker thread that can still be running after finish.
	 */
	public void quitApp() {
		clearData();
		
		FunctionFactory.getInstance().save(getDBHelper());
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
		optionalInfo.save(this);
		RecentlyInfo recentlyInfo = DataModule.getInstance().getRecentlyInfo();
		recentlyInfo.save(getDBHelper());
		FunctionInfo functionInfo = DataModule.getInstance().getFunctionInfo();
		functionInfo.save(getDBHelper());
		ConfigInfo configInfo = DataModule.getInstance().getConfigInfo();
		configInfo.save(this);
		SettingsInfo settingsInfo = DataModule.getInstance().getSettingsInfo();
		settingsInfo.save(this);
		UserInfo userInfo = UserInfo.getInstance();
		userInfo.save(this);
		QuoteConfig quoteConfig = DataModule.getInstance().getQuoteConfig();
		quoteConfig.save(getDBHelper());
		PositionManager positionManager = PositionManager.getInstance();
		positionManager.save(this);

		//save cache
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveCache();
			}
		}).start();
		
		finish();
	}
	
	/**
	 * Sends the check code and phone number to the SMS site as a binary package. Only a reply with
	 * code 0 marks the current version name as registered in the DB; failures are ignored, so the
	 * next finished server update retries.
	 */
	private void requestCheckCode2(String checkCode, String phoneNum){
		CheckCode2Package pkg = new CheckCode2Package(new SmsHead((short) 9502));
		pkg.setCheckCode(checkCode);
		pkg.setPhoneNumber(phoneNum);
		
		// The SMS site address comes from ServerInfo and is always reached over plain http here.
		String url = "http://" + ServerInfo.SITE_SMS.mSiteAddress;
		getHttpClient().requestBinaryData(url, pkg, new HttpDataResponseHandler() {
			@Override
			public void onRequestSuccess(DataPackageImpl pkg) {
				if (pkg instanceof CheckCode2Package) {
					CheckCode2Package checkCodePkg = (CheckCode2Package) pkg;
					if(checkCodePkg.getCode() == 0){
						String versionName = ConfigInfo.getVersionName();
						if(versionName != null && versionName.length() > 0){
							getDBHelper().setBoolean(versionName, true);
						}
					}
				}
			}
			
			@Override
			public void onRequestStart() {
			}
			
			@Override
			public void onRequestFinish() {
			}
			
			@Override
			public void onRequestFailure(int code, String msg) {
			}
			
			@Override
			public void onDecodeFailure(String msg, DataHeadImpl head) {
			}
		});
	}
	
	/**
	 * Not calling super means no view or fragment state is saved; after a restart, initModule
	 * rebuilds the pages.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//不保存实例状态
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		PageIntent pageIntent = getPageManager().getTopIntent();
		if(pageIntent != null) {
			Page p = pageIntent.getTargetInstance();
			if(p instanceof PageImpl) {
				PageImpl page = (PageImpl)p;
				// Also handles buttons from other layouts (btn_ll_open, btn_ll_myassets) that use
				// this activity as their click listener.
				if (viewId == R.id.menuitem_ll_open || viewId == R.id.btn_ll_open) {
					gotoOpen(this);
				} else if (viewId == R.id.menuitem_ll_msg) {
					Bundle bundle = new Bundle();
					PageIntent intent = new PageIntent(page, PageUri.parseFromXml(this, R.xml.page_message));
					bundle.putInt("key_group", 1);
					intent.setArguments(bundle);
					startPage(page.getContainerId(), intent);
				} else if (viewId == R.id.menuitem_ll_hotline) {
					Bundle bundle = new Bundle();
					PageIntent intent = new PageIntent(page, PageUri.parseFromXml(this, R.xml.page_webbrowser));
					bundle.putString("key_url", "http://service.example/contactus/callus.html");
					bundle.putString("key_title", "客服热线");
					intent.setArguments(bundle);
					startPage(page.getContainerId(), intent);
				} else if (viewId == R.id.menuitem_ll_settings) {
					PageIntent intent = new PageIntent(page, PageUri.parseFromXml(this, R.xml.page_settings));
					startPage(page.getContainerId(), intent);
				} else if (viewId == R.id.menuitem_ll_feedback) {
					checkMobileAndFeedback(page, this);
				} else if (viewId == R.id.menuitem_tv_login) {
					loginOrLogoutTrade(page);
				} else if (viewId == R.id.btn_ll_myassets) {
					PageIntent intent = new PageIntent(page, PageUri.parseFromXml(this, R.xml.trade_totalassets));
					startPage(page.getContainerId(), intent);
				} else if (viewId == R.id.menuitem_ll_share) {
					showShareAppDlg(view);
				} else if(viewId == R.id.slidemenu_iv_logo){
					// Clicks one to four show a counting toast; the fifth closes the menu and
					// opens IP settings, and closing the menu resets the count.
					mClickTime += 1;
					if(mClickTime >= 5){
						getSlidingMenu().toggle();
						gotoIPSettingsPage(page);
					}else{
						showTip("第" + mClickTime + "次点击!");
					}
					return;
				}
			}
			getSlidingMenu().toggle();
		}
	}
	
	//分享app
	public void showShareAppDlg(View view) {
		if (mPopShare == null) {
			mShareContentView = View.inflate(this, R.layout.module_sharemenu,
			null);
			mPopShare = new PopupWindow(this);
			PageImpl.fixPopupWindow(mPopShare);
			mPopShare.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopShare.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopShare.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			mPopShare.setAnimationStyle(R.style.popwin_showmenu_style);
			mPopShare.setFocusable(true);
			mPopShare.setTouchable(true);
			mPopShare.setOutsideTouchable(true);
			
			TextView tvCancel = (TextView) mShareContentView.findViewById(
			R.id.share_tv_cancel);
			tvCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mPopShare.dismiss();
				}
			});
			mLvShare = (ListView) mShareContentView.findViewById(
			R.id.share_lv_types);
			
			mLstShareItems.clear();
			// With timeline support, the list has friends, timeline and other; without it, only
			// friends and other.
			if (mWXApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
				for (int i = 0; i < SHARE_IMGS1.length; i++) {
					ShareItem item = new ShareItem();
					item.mShareImgId = SHARE_IMGS1[i];
					item.mShareText = SHARE_NAMES1[i];
					mLstShareItems.add(item);
				}
			} else {
				for (int i = 0; i < SHARE_IMGS2.length; i++) {
					ShareItem item = new ShareItem();
					item.mShareImgId = SHARE_IMGS2[i];
					item.mShareText = SHARE_NAMES2[i];
					mLstShareItems.add(item);
				}
			}
			mShareAdapter = new ShareAdapter();
			mLvShare.setAdapter(mShareAdapter);
			
			mPopShare.setContentView(mShareContentView);
		}
		
		if (!mPopShare.isShowing()) {
			mLvShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					mPopShare.dismiss();
					// The id is the item's image id from ShareAdapter.getItemId, so 0 marks the
					// "other ways" row.
					if (id == R.drawable.img_share_friends) {
						gotoShare(SecurityHome.this, false);
					} else if (id == R.drawable.img_share_timeline) {
						gotoShare(SecurityHome.this, true);
					} else if(id == 0){
						gotoShareOtherWays(false);
					}
				}
			});
			mPopShare.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
	/**分享图片*/
	public void showShareImgDlg(View view) {
		if (mPopShare == null) {
			mShareContentView = View.inflate(this, R.layout.module_sharemenu,
			null);
			mPopShare = new PopupWindow(this);
			PageImpl.fixPopupWindow(mPopShare);
			mPopShare.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopShare.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopShare.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			mPopShare.setAnimationStyle(R.style.popwin_showmenu_style);
			mPopShare.setFocusable(true);
			mPopShare.setTouchable(true);
			mPopShare.setOutsideTouchable(true);
			
			TextView tvCancel = (TextView) mShareContentView.findViewById(
			R.id.share_tv_cancel);
			tvCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mPopShare.dismiss();
				}
			});
			mLvShare = (ListView) mShareContentView.findViewById(
			R.id.share_lv_types);
			
			mLstShareItems.clear();
			if (mWXApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
				for (int i = 0; i < SHARE_IMGS1.length; i++) {
					ShareItem item = new ShareItem();
					item.mShareImgId = SHARE_IMGS1[i];
					item.mShareText = SHARE_NAMES1[i];
					mLstShareItems.add(item);
				}
			} else {
				for (int i = 0; i < SHARE_IMGS2.length; i++) {
					ShareItem item = new ShareItem();
					item.mShareImgId = SHARE_IMGS2[i];
					item.mShareText = SHARE_NAMES2[i];
					mLstShareItems.add(item);
				}
			}
			mShareAdapter = new ShareAdapter();
			mLvShare.setAdapter(mShareAdapter);
			
			mPopShare.setContentView(mShareContentView);
		}
		
		if (!mPopShare.isShowing()) {
			mLvShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					mPopShare.dismiss();
					if (id == R.drawable.img_share_friends) {
						gotoShareWithImg(SecurityHome.this, false);
					} else if (id == R.drawable.img_share_timeline) {
						gotoShareWithImg(SecurityHome.this, true);
					} else if(id == 0){
						gotoShareOtherWays(true);
					}
				}
			});
			mPopShare.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
	/**分享Url*/
	public void showShareUrlDlg(View view, final String title,
	final String description, final String url, final String imgUrl) {
		if (mPopShare == null) {
			mShareContentView = View.inflate(this, R.layout.module_sharemenu,
			null);
			mPopShare = new PopupWindow(this);
			PageImpl.fixPopupWindow(mPopShare);
			mPopShare.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopShare.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopShare.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			mPopShare.setAnimationStyle(R.style.popwin_showmenu_style);
			mPopShare.setFocusable(true);
			mPopShare.setTouchable(true);
			mPopShare.setOutsideTouchable(true);
			
			TextView tvCancel = (TextView) mShareContentView.findViewById(
			R.id.share_tv_cancel);
			tvCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mPopShare.dismiss();
				}
			});
			mLvShare = (ListView) mShareContentView.findViewById(
			R.id.share_lv_types);
			
			mLstShareItems.clear();
			if (mWXApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
				for (int i = 0; i < SHARE_IMGS1.length; i++) {
					ShareItem item = new ShareItem();
					item.mShareImgId = SHARE_IMGS1[i];
					item.mShareText = SHARE_NAMES1[i];
					mLstShareItems.add(item);
				}
			} else {
				for (int i = 0; i < SHARE_IMGS2.length; i++) {
					ShareItem item = new ShareItem();
					item.mShareImgId = SHARE_IMGS2[i];
					item.mShareText = SHARE_NAMES2[i];
					mLstShareItems.add(item);
				}
			}
			mShareAdapter = new ShareAdapter();
			mLvShare.setAdapter(mShareAdapter);
			
			mPopShare.setContentView(mShareContentView);
		}
		
		if (!mPopShare.isShowing()) {
			mLvShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					mPopShare.dismiss();
					if (id == R.drawable.img_share_friends) {
						gotoShareWithUrl(title, description, url, imgUrl, false);
					} else if (id == R.drawable.img_share_timeline) {
						gotoShareWithUrl(title, description, url, imgUrl, true);
					} else if(id == 0){
						gotoShareUrlOtherWays(title, description);
					}
				}
			});
			mPopShare.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
	
	/**分享app到微信朋友圈或朋友*/
	public void gotoShare(Context context, boolean isTimeLine) {
		if (!mWXApi.isWXAppInstalled()) {
			showTip("您尚未安装微信客户端!");
		} else {
			String title = "e金汇";
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = S_SHARE_DOWNLOAD;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = S_SHARE_TEXT;
			Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo);
			msg.thumbData = bmpToByteArray(thumb, true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			
			mWXApi.sendReq(req);
		}
	}
	/**分享图片到微信朋友圈或朋友*/
	public void gotoShareWithImg(Context context, boolean isTimeLine) {
		if (!mWXApi.isWXAppInstalled()) {
			showTip("您尚未安装微信客户端!");
		} else {
			String path = getShareImgPath(this);
			Bitmap bmp = null;
			try {
				FileInputStream fis = new FileInputStream(path);
				bmp = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bmp != null) {
				WXImageObject img = new WXImageObject(bmp);
				WXMediaMessage msg = new WXMediaMessage(img);
				msg.mediaObject = img;
				
				// The thumbnail is always 150x150, so images that are not square are stretched.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
				bmp.recycle();
				msg.thumbData = bmpToByteArray(thumbBmp, true);
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("image");
				req.message = msg;
				req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				
				mWXApi.sendReq(req);
			}
		}
	}
	/**分享Url*/
	private void gotoShareWithUrl(String title, String description,
	String url, String imgUrl, boolean isTimeLine) {
		if (!mWXApi.isWXAppInstalled()) {
			showTip("您尚未安装微信客户端!");
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			Bitmap thumb = null;
			boolean needRecycle = true;
			if(imgUrl != null && imgUrl.length() > 0){
				thumb = ImageLoader.getInstance(this).loadBitmap(imgUrl);
			}
			if(thumb == null){
				thumb = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.app_logo);
			}else{
				needRecycle = false;
			}
			msg.thumbData = bmpToByteArray(thumb, needRecycle);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			
			mWXApi.sendReq(req);
		}
	}
	/**分享url其他分享方式*/
	private void gotoShareUrlOtherWays(String title, String description){
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, description);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));
		} catch (Exception e) {
			this.showTip("分享出错!");
		}
	}
	/**分享app和分享图片其他分享方式*/
	private void gotoShareOtherWays(boolean isImage){
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			if(isImage){
				intent.setType("image/*");
				String path = getShareImgPath(this);
				File f = new File(path);
				if(!f.exists()){
					showTip("分享失败:图片不存在!");
					return;
				}
				Uri u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}else{
				intent.setType("text/plain");
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, "e金汇");
			intent.putExtra(Intent.EXTRA_TEXT, S_SHARE_TEXT + "下载地址:" + S_SHARE_DOWNLOAD);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));
		} catch (Exception e) {
			this.showTip("分享出错!");
		}
	}

	/** 将图片变为byte[] */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Example: "webpage" becomes "webpage" followed by the current milliseconds; a null type gives
	 * the milliseconds alone.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
		: type + System.currentTimeMillis();
	}
	
	/**
	 * Opens business entry "11" through BusinessConfigUtils.
	 */
	public static void gotoOpen(Context context) {
		BusinessConfigUtils config = BusinessConfigUtils.getInstance(context);
		config.gotoBusiness("11", context);
	}
	
	/**
	 * When logged in, it asks for confirmation, then disconnects, logs out and refreshes the trade
	 * tab bars when the parent is MainPage. Otherwise an unregistered user gets the registration
	 * page. A registered user gets the login page for request code 1000, with the stored login
	 * type passed only when it is non-zero.
	 */
	private void loginOrLogoutTrade(Page parentPage) {
		UserInfo userInfo = UserInfo.getInstance();
		if(userInfo.isLogined()) {
			showConfirm("提示" , "是否退出当前交易账号?", new OnClickListener() {
				@Override
				public void onClick(View view) {
					TradeManager tradeManager = TradeManager.getInstance(SecurityHome.this);
					tradeManager.disconnect();
					UserInfo userInfo = UserInfo.getInstance();
					userInfo.logout();
					// the trade tab's right item reads 登录 again
					if (parentPage instanceof MainPage) {
						((PageSwitcher) parentPage.findViewById(R.id.main_pageswitcher)).getPage(MainPage.ID_TRADE).dispatchUpdateBars();
					}
				}
			});
			
		} else {
			if(!userInfo.isRegisted()) {
				PageIntent registIntent = new PageIntent(parentPage, TradeRegistPage.class);
				registIntent.setFlags(3);
				Bundle bundle = new Bundle();
				bundle.putString("key_funcid", "0");
				registIntent.setArguments(bundle);
				registIntent.setSupportAnimation(false);
				parentPage.startPage(parentPage.getContainerId(), registIntent);
			} else {
				if (!userInfo.isLogined()) {
					PageIntent loginIntent = new PageIntent(parentPage, TradeLoginPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("key_funcid", "0");
					OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
					if (optionalInfo.getLoginType() != 0) {
						bundle.putInt("key_logintype", optionalInfo.getLoginType());
					}
					loginIntent.setArguments(bundle);
					loginIntent.setFlags(3);
					loginIntent.setSupportAnimation(false);
					parentPage.startPageForResult(parentPage.getContainerId(), loginIntent, 1000);
				}
			}
		}
	}
	
	/*弹出确认框*/
	public void showConfirm(String title, String msg, OnClickListener listener) {
		ConfirmDialog dlg = new ConfirmDialog(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setCancelable(false);
		dlg.setOnOkListener(listener);
		dlg.show();
	}
	public void showConfirm(String title, String msg, OnClickListener okListener, OnClickListener cancelListener) {
		ConfirmDialog dlg = new ConfirmDialog(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setCancelable(false);
		dlg.setOnOkListener(okListener);
		dlg.setOnCancelListener(cancelListener);
		dlg.show();
	}
	
	/**
	 * Uses the default title "系统提示".
	 */
	public void showConfirm(String msg, OnClickListener listener) {
		showConfirm("系统提示", msg, listener);
	}
	
	/**
	 * A null message is ignored rather than shown.
	 */
	public void showTip(String msg) {
		if(msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Base64-encodes the account, mobile and device id, trims the trailing newline, then
	 * URL-encodes each. For example, account "ab" becomes "YWI=" and then "YWI%3D". The account
	 * comes first without a key, so callers append the result after "param=". All three values
	 * must be non-null.
	 */
	public static String getFeedbackParams() {
		ConfigInfo configInfo = DataModule.getInstance().getConfigInfo();
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
		String feedbackAccount = optionalInfo.getFeedbackAccount();
		String feedbackPhoneNumber = optionalInfo.getUserMobile();
		String feedbackDeviceId = configInfo.getDeviceId();
		String account = Base64.encodeToString(feedbackAccount.getBytes(), 0).trim();
		String phoneNumber = Base64.encodeToString(feedbackPhoneNumber.getBytes(), 0).trim();
		String deviceId = Base64.encodeToString(feedbackDeviceId.getBytes(), 0).trim();
		String params = URLEncoder.encode(account) + "&phoneNum=" + URLEncoder.encode(phoneNumber) + "&deviceID=" + URLEncoder.encode(deviceId);
		return params;
	}

	//禁用系统字体大小设置
	private boolean isFirst = true;
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		if (isFirst) {
			isFirst = false;
			try {
				Configuration config = new Configuration();
				config.setToDefaults();
				res.updateConfiguration(config, res.getDisplayMetrics());
			} catch (Exception e) {
			}
		}	
		return res;
	}
	
	/**
	 * A logged-in user (type 1) triggers trade request 3215 from row 0. A page is opened only when
	 * the response and result codes are both 0 and the first row has an 11-character mobile. That
	 * mobile is stored and a web page opens with getFeedbackParams. Otherwise a tip is shown. A
	 * user who is not logged in gets function "21153" with login type 1.
	 */
	public static void checkMobileAndFeedback(final PageImpl page, final Context context) {
		final UserInfo userInfo = UserInfo.getInstance();
		if(userInfo.isLogined(1)) {
			TradeManager tradeManager = TradeManager.getInstance(context);
			tradeManager.sendData((short) 3215, new IPackageProxy(){
				@Override
				public void onSend(TradeDataHelper helper) {
					helper.setStartPosition(0);
				}
				@Override
				public void onReceive(TradeDataHelper helper) {
					super.onReceive(helper);
					int responseCode = helper.getResponseCode();
					String responseMsg = helper.getResponseMsg();
					if (responseCode != 0) {
						page.showTip(responseMsg);
					} else {
						int resultCode = helper.getResultCode();
						String resultMsg = helper.getResultMsg();
						if (resultCode != 0) {
							page.showTip(resultMsg);
						} else {
							int rowCount = helper.getRowCount();
							if (rowCount > 0) {
								String mobile = helper.get(0, "mobile", null);
								if(mobile != null && mobile.length() == 11) {
									OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
									optionalInfo.setUserMobile(mobile);
									Bundle bundle = new Bundle();
									PageIntent intent = new PageIntent(page, PageUri.parseFromXml(context, R.xml.page_webbrowser));
									bundle.putString("key_url", "https://auth.example/Returning/check?param=" + SecurityHome.getFeedbackParams());
									bundle.putString("key_title", "问卷回访");
									intent.setArguments(bundle);
									page.startPage(intent);
								} else {
									page.showTip("没有查询到用户的手机号!");
								}
							} else {
								page.showTip("没有查询到用户的手机号!");
							}
						}
					}
				}
				@Override
				public void onRequestStart() {
					super.onRequestStart();
				}
				@Override
				public void onRequestFinish() {
					super.onRequestFinish();
				}
			});
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("key_logintype", 1);
			FunctionFactory.getInstance().openFunction(context, page, "21153", bundle);
		}
	}
	/**访问IP设置界面*/
	private void gotoIPSettingsPage(Page page){
		PageIntent intent = new PageIntent(page, PageUri.parseFromXml(this, R.xml.page_ipsettings));
		startPage(page.getContainerId(), intent);
	}
	
	/**
	 * Inflates a fresh row on every call without reusing views. The item id is the image id, which
	 * the share click handlers rely on; image 0 leaves the icon empty.
	 */
	class ShareAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mLstShareItems.size();
		}
		@Override
		public Object getItem(int position) {
			return mLstShareItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			ShareItem item = (ShareItem) getItem(position);
			return item.mShareImgId;
		}
		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			View view = View.inflate(SecurityHome.this,
			R.layout.module_sharemenu_listitem, null);
			TextView tv = (TextView) view.findViewById(R.id.item_tv_name);
			ShareItem item = (ShareItem) getItem(position);
			tv.setText(item.mShareText);
			ImageView iv = (ImageView) view.findViewById(R.id.item_iv_img);
			iv.setImageResource(item.mShareImgId);
			return view;
		}
	}
	
	/**
	 * One share row: its label and drawable id, where 0 marks the "other ways" entry.
	 */
	class ShareItem {
		public String mShareText = null;
		public int mShareImgId = 0;
	}
	//app创建桌面快捷方式
	public static boolean isExistShortCut(String name) {
		boolean isInstallShortcut = false;
		ContentResolver cr = mInstance.getContentResolver();
		
		Uri CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" },
		"title=?", new String[] { name }, null);
		if (c != null && c.getCount() > 0) {
			isInstallShortcut = true;
		}
		return isInstallShortcut;
	}
	
	/**
	 * Does nothing for null goods. If a shortcut with this name already exists, it shows a tip.
	 * Otherwise it asks the launcher, through a broadcast, to add a shortcut that starts this
	 * activity with the goods code extra. The "duplicate" extra is false.
	 */
	public static void createShortcut(Goods g) {
		if(g != null) {
			String name = g.getGoodsName();
			g.getGoodsType();
			String code = g.getGoodsCode();
			if (isExistShortCut(name)) {
				mInstance.showTip(name + "的桌面快捷方式已创建!");
			} else {
				Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
				// 快捷方式名称
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				shortcut.putExtra("duplicate", false); // 不允许重复创建
				Intent intent2 = new Intent(Intent.ACTION_MAIN);
				intent2.addCategory(Intent.CATEGORY_LAUNCHER);
				intent2.setClass(mInstance, SecurityHome.class);
				intent2.putExtra(EXTRA_KEY_GOODSCODE_FROM_SHORTCUT, code);
				// 快捷方式的点击后的操作
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
				// 快捷方式的图标
				Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
				mInstance, R.drawable.app_logo);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
				mInstance.sendBroadcast(shortcut);
			}
		}
	}
	
	/**
	 * Push extras are read before shortcut extras. A shortcut code shows the stock page and hands
	 * it a one-item goods list at index 0, then clears the code. A type-0 push with an id opens
	 * the info detail page in the main frame, with the stock page as parent when visible, and is
	 * reset only when a top page exists.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		//取得推送传递的类型和ID
		dealWithPushIntent(intent);
		//取得快捷方式传递的商品代码
		dealWithShortCutIntent(intent);
		//快捷方式启动时打开对应商品的行情
		if(mGoodsCodeFromShortCut != null&&mGoodsCodeFromShortCut.length() > 0){
			getSupportFragmentManager().beginTransaction().show(mPageStock).commitAllowingStateLoss();
			PageIntent i = new PageIntent();
			Bundle bundle = new Bundle();
			ArrayList<String> lstCodes = new ArrayList<String>();
			lstCodes.add(mGoodsCodeFromShortCut);
			bundle.putStringArrayList("key_goodslist", lstCodes);
			bundle.putInt("key_listindex", 0);
			i.setArguments(bundle);
			mPageStock.dispatchNewIntent(i);
			mGoodsCodeFromShortCut = null;
		}
		
		//推送点击启动App时响应推送信息
		if(mPushType != -1 && mPushId != null && mPushType == 0){
			PageIntent pageIntent = getPageManager().getTopIntent();
			if(pageIntent != null){
				String infoUrl = UrlConstant.URL_INFO_DETAIL + mPushId;
				Page p = pageIntent.getTargetInstance();
				if(mPageStock.isVisible()){p = mPageStock;}
				PageIntent i = new PageIntent(p, PageUri.parseFromXml(this, R.xml.page_infodetail));
				Bundle bundle = new Bundle();
				bundle.putString("key_url", infoUrl);
				i.setArguments(bundle);
				startPage(R.id.ixrira_frame,i);
				mPushType = - 1;
				mPushId = "";
			}
		}
	}
	
	/**
	 * Overwrites the stored code only when the extra is present, so an intent without it keeps the
	 * previous value.
	 */
	private void dealWithShortCutIntent(Intent intent){
		if(intent != null){
			if(intent.hasExtra(EXTRA_KEY_GOODSCODE_FROM_SHORTCUT)){
				mGoodsCodeFromShortCut = intent.getStringExtra(EXTRA_KEY_GOODSCODE_FROM_SHORTCUT);
			}
		}
	}
	
	/**
	 * Each value is replaced only when its extra is present; a missing type extra keeps the
	 * current mPushType.
	 */
	private void dealWithPushIntent(Intent intent){
		if(intent != null){
			if(intent.hasExtra(EXTRA_KEY_PUSH_TYPE)){
				mPushType = intent.getIntExtra(EXTRA_KEY_PUSH_TYPE, mPushType);
			}
			if(intent.hasExtra(EXTRA_KEY_PUSH_ID)){
				mPushId = intent.getStringExtra(EXTRA_KEY_PUSH_ID);
			}
		}
	}
	
	/**
	 * Records the network type. Refresh times change only when connected and the refresh mode is
	 * 2: WiFi, 3G and 4G set rank 5 and minute 3, and any other network sets 5 and 5.
	 */
	@Override
	protected void onNetworkStatusChanged(boolean isConnected, int networkType) {
		S_NETWORK_TYPE = networkType;
		if(isConnected && DataModule.G_REFRESHMODE == 2){
			//根据wifi/3G/4G/2G自动更新数据
			if(S_NETWORK_TYPE == ConnectivityManager.TYPE_WIFI){
				QuoteConfig.G_REFRESHTIME_RANK = 5;
				QuoteConfig.G_REFRESHTIME_MINUTE = 3;
			}else if(NetworkUtils.is3G(this) || NetworkUtils.is4G(this)){
				QuoteConfig.G_REFRESHTIME_RANK = 5;
				QuoteConfig.G_REFRESHTIME_MINUTE = 3;
			}else{
				QuoteConfig.G_REFRESHTIME_RANK = 5;
				QuoteConfig.G_REFRESHTIME_MINUTE = 5;
			}
		}
	}
	/**
	 * If external storage is mounted, it creates a fixed folder there when needed and returns
	 * share.png inside it; otherwise it returns share.png in the cache directory. Share readers
	 * and writers must use this same path.
	 */
	public static String getShareImgPath(Context context){
		String s = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/haitong";
			File f = new File(dirPath);
			if (!f.exists()) {
				f.mkdir();
			}
			s = dirPath + "/share.png";
		} else {
			s = context.getCacheDir().getAbsolutePath() + "/share.png";
		}
		return s;
	}
	
	//交易检查到未登录时,直接返回首页
	private void gotoMainForTrade(){
		PageIntent intent = new PageIntent(null, PageUri.parseFromXml(this, R.xml.page_main));
		intent.setFlags(2);
		Bundle bundle = new Bundle();
		bundle.putBoolean("key_goto_trade", true);
		intent.setArguments(bundle);
		startPage(R.id.ixrira_frame, intent);
	}
	/**
	 * Re-reads the home show id from the DB before passing it as key_id. With needPush, the
	 * shortcut code and the type-0 push id go into the same bundle. This method does not clear
	 * those fields.
	 */
	private void gotoMain(boolean needPush){
		PageIntent intent = new PageIntent(null, PageUri.parseFromXml(this, R.xml.page_main));
		intent.setFlags(1);
		DataModule.G_HOME_FIRST_SHOWID = getDBHelper().getInt("key_home_first_showid", DataModule.G_HOME_FIRST_SHOWID);
		Bundle b = new Bundle();
		b.putInt("key_id", DataModule.G_HOME_FIRST_SHOWID);
		intent.setArguments(b);
		
		if(needPush){
			//取得快捷方式的商品代码
			if(mGoodsCodeFromShortCut != null&&mGoodsCodeFromShortCut.length() > 0){
				Bundle bundle = b;
				bundle.putString("key_goodscode",mGoodsCodeFromShortCut);
				intent.setArguments(bundle);
			}
			//推送点击启动App时传递资讯ID
			if(mPushType != -1 && mPushId != null && mPushType == 0){
				Bundle bundle = b;
				bundle.putString("key_info_id",mPushId);
				intent.setArguments(bundle);
			}
		}
		startPage(R.id.ixrira_frame, intent);
	}
	/**
	 * Compares the screen width in pixels with 720: a 1080-wide screen gives true and a 480-wide
	 * one gives false.
	 */
	private boolean isHD() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if(dm.widthPixels >= 720){
			return true;
		}else{
			return false;
		}
	}
}
